package app.script

import android.content.Context
import app.update.PreparedScript
import diagnostics.Logger

/** The start of a normal (not drop) run: the startup hook, then the script until it ends. */
object StartupHookRunner {
    fun runStartupHookAndScript(
        context: Context?,
        prepared: PreparedScript?,
        entryName: String,
        generation: Long,
        onFinished: (LuaBridgeCompat.RollbackAction) -> Unit,
    ) {
        val applicationContext = checkNotNull(context) { "应用尚未初始化" }
        Logger.logInfoWithModule("lua", "startup hook and $entryName script, generation=$generation")
        LuaBridgeCompat.runAndWait(applicationContext, prepared, null, generation, null, onFinished)
    }
}
