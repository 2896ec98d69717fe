/*
 * Holds one startup-check progress step as a percent and a message, with equality and hashing over
 * both fields so equal steps match.
 */
package app.control

class CheckingState(val percent: Int, val message: String) : StartupCheckState() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CheckingState) return false
        return percent == other.percent && message == other.message
    }

    override fun hashCode() = percent.hashCode() * 31 + message.hashCode()
    override fun toString() = "Checking(percent=$percent, message=$message)"
}
