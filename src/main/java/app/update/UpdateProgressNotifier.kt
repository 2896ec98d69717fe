package app.update

import android.content.Context
import R.FloatingController
import app.script.ReportCallback

/**
 * Shows the runtime and script download progress of a script start on the floating bar; 100
 * hides it.
 */
object UpdateProgressNotifier {
    fun showRuntimeProgress(context: Context, progress: Int) {
        if (progress >= 100) {
            FloatingController.hideUpdateProgress()
        } else {
            ReportCallback(0, context).invoke(progress, "正在更新运行环境")
        }
    }

    fun showScriptProgress(context: Context, progress: Int) {
        if (progress >= 100) {
            FloatingController.hideUpdateProgress()
        } else {
            ReportCallback(1, context).invoke(progress, "正在更新脚本")
        }
    }
}
