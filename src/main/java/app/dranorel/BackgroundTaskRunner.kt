package app.dranorel

import android.app.Activity
import android.content.Context
import android.widget.Toast
import app.license.ErrorMessages
import diagnostics.Logger

/**
 * Runs screen work off the main thread. The work reports its own results; a failure it did not
 * catch is logged and shown on the screen as a toast.
 */
object BackgroundTaskRunner {
    fun runInBackground(activity: Activity, action: () -> Unit) {
        Thread({
            try {
                action()
            } catch (e: Exception) {
                Logger.logErrorWithCause("Background task of ${activity.javaClass.simpleName} failed", e)
                activity.runOnUiThread {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, "操作失败：${ErrorMessages.describeError(e)}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, "freeman-${activity.javaClass.simpleName}-background").start()
    }

    /**
     * Rewrites the stored app settings with change, in the background. change gets the current
     * settings snapshot and returns the new one.
     */
    fun runAsync(context: Context, change: (Any?) -> Any?) {
        val applicationContext = context.applicationContext
        Thread({
            try {
                AccountScreen.INSTANCE.updateSettings(applicationContext) { change(it) as Snapshot }
            } catch (e: Exception) {
                Logger.logErrorWithCause("App settings update failed", e)
            }
        }, "freeman-settings-update").start()
    }
}
