package app.license

import android.app.Activity
import com.ixrelor.android.app.FreemanApplication

/**
 * Runs a screen's setup once the app start went through; a startup error is shown instead. The
 * setup is a block or a NavigationAction (the home's is kind 0, the script config screen's kind 3).
 */
object RuntimeReadyGate {
    fun requireRuntimeReady(activity: Activity, setup: () -> Unit) {
        val startupError = (activity.application as FreemanApplication).startupError
        if (startupError != null) {
            StartupErrorScreen.showStartupError(activity, startupError)
            return
        }
        setup()
    }
}
