package app.control

class FailedState(val message: String) : StartupCheckState() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compared by message alone, so identical failures are equal.
        return other is FailedState && message == other.message
    }

    override fun hashCode() = message.hashCode()
    override fun toString() = "Failed(message=$message)"
}
