package app.dranorel

import android.app.Activity
import android.content.Context
import diagnostics.Logger

/**
 * Runs screen work off the main thread. A failure is logged; the work reports its own results.
 */
object BackgroundTaskRunner {
    fun runInBackground(activity: Activity, action: () -> Unit) {
        Thread({
            try {
                action()
            } catch (e: Exception) {
                Logger.logErrorWithCause("Background task of ${activity.javaClass.simpleName} failed", e)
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
