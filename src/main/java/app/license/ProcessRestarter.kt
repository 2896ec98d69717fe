package app.license

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import com.ixrelor.android.app.MainActivity

/**
 * Restarts the app in a new process, so that the application start activates and loads the
 * runtime package again: the home is started as a fresh task, then this process ends.
 */
object ProcessRestarter {
    fun restartApp(activity: Activity) {
        activity.startActivity(Intent.makeRestartActivityTask(ComponentName(activity, MainActivity::class.java)))
        Process.killProcess(Process.myPid())
    }
}
