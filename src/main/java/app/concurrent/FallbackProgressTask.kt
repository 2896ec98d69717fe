package app.concurrent

import android.content.Context
import R.FloatingController

/**
 * Shows update progress on the fallback floating bar; posted to the main looper.
 */
class FallbackProgressTask(
    context: Context,
    private val progress: Int,
    private val message: String,
) : Runnable {
    override fun run() {
        FloatingController.showFallbackProgress(progress, message)
    }
}
