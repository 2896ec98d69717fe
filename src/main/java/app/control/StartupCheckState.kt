package app.control

/** State of the startup package check shown in the home's update panel. */
sealed class StartupCheckState

/** The startup packages are checked and available. */
object ReadyState : StartupCheckState() {
    override fun toString() = "Ready"
}
