package app.control

import R.FloatingController

/**
 * Fallback floating bar work posted to the main looper: kind 1 removes the bar, kind 2 hides the
 * update progress.
 */
class FloatingBarTask(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> FloatingController.hideFloatingBar()
            2 -> FloatingController.hideFallbackProgress()
            else -> error("unknown floating task kind $kind")
        }
    }
}
