package app.license

import android.app.Activity
import app.control.NavigationAction
import com.ixrelor.android.app.FreemanApplication
import com.ixrelor.android.app.MainActivity

/**
 * Runs a screen's setup once the app start went through; a startup error is shown instead.
 *
 * The home always goes through the startup package check, so its setup is NavigationAction kind 0:
 * the update panel above the identity panel and the home content, the check started, and the
 * identity and home loaded once a runtime package is. Without one the home is opened by the
 * restart that follows a successful check. The other screens run their own setup and cope with a
 * missing runtime themselves.
 */
object RuntimeReadyGate {
    fun requireRuntimeReady(activity: Activity, setup: () -> Unit) {
        // Kind 0 shows a startup error itself and marks the home unavailable.
        if (activity is MainActivity) {
            NavigationAction(0, activity).invoke()
            return
        }
        val startupError = (activity.application as FreemanApplication).startupError
        if (startupError != null) {
            StartupErrorScreen.showStartupError(activity, startupError)
            return
        }
        setup()
    }
}
