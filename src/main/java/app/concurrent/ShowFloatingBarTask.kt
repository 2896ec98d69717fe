package app.concurrent

import android.content.Context
import R.FloatingController

/**
 * Work posted to the main looper by FloatingController. Kind 3 shows the floating bar.
 */
class ShowFloatingBarTask(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> FloatingController.showFloatingBar(context)
            else -> error("unknown floating bar task kind $kind")
        }
    }
}
