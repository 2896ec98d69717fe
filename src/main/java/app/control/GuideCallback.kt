package app.control

/**
 * Confirm action of a permission guide shown after a root check. Kind 0 belongs to the root-denied
 * guide, which only informs: its dialog has no confirm button, so there is nothing to run.
 */
class GuideCallback(val kind: Int) : Runnable {
    override fun run() = Unit
}
