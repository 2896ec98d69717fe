package app.license

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.dranorel.AccountScreen
import app.dranorel.ConfigReadException
import app.dranorel.Snapshot
import app.storage.SharedStorageException
import diagnostics.Logger

/** Shows a startup error in place of a screen, and reads the app settings for the screens. */
object StartupErrorScreen {
    fun showStartupError(activity: Activity, error: Throwable) {
        Logger.logErrorWithCause("Startup error shown: ${activity.javaClass.simpleName}", error)
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(activity).apply {
                text = "自由人启动失败"
                textSize = 20f
            })
            addView(TextView(activity).apply {
                text = userMessage(error)
                textSize = 15f
            })
            // The application start prepares storage and reads the settings, so a restart retries
            // both.
            addView(Button(activity).apply {
                text = "重新启动"
                setOnClickListener { ProcessRestarter.restartApp(activity) }
            })
        }
        activity.setContentView(ScrollView(activity).apply { addView(content) })
    }

    /**
     * The app settings, or null after the error screen replaced the screen because shared storage
     * or the settings file could not be read.
     */
    fun loadOrShowError(activity: Activity): Snapshot? =
        try {
            AccountScreen.INSTANCE.loadSettings(activity)
        } catch (e: ConfigReadException) {
            showStartupError(activity, e)
            null
        } catch (e: SharedStorageException) {
            showStartupError(activity, e)
            null
        }

    fun userMessage(error: Throwable): String = ErrorMessages.describeError(error)
}
