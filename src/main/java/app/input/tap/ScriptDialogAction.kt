/*
 * Opens a script dialog through the floating UI and passes it the message, timeout and future to
 * complete.
 */
package app.input.tap

import android.app.Application
import R.FloatingController
import java.util.concurrent.CompletableFuture

class ScriptDialogAction(
    private val context: Application,
    private val message: String,
    private val timeout: Int
) : (CompletableFuture<*>) -> Unit {
    override fun invoke(completable: CompletableFuture<*>) {
        val ui = FloatingController.getFloatingUi()
        // With no floating UI, error throws IllegalStateException, so the dialog never opens and
        // the future is never completed here.
        if (ui == null) {
            error("运行环境尚未安装")
        }
        ui.showScriptDialog(context, message, timeout, completable)
    }
}
