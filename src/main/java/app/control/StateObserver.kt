package app.control

/** Hands each observed startup state to [onState]; wrapped by FunctionObserver for LiveData. */
class StateObserver(private val onState: (StartupCheckState?) -> Unit) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        onState(value as StartupCheckState?)
    }
}
