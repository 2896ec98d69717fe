/*
 * Writes an uncaught exception to a timestamped crash log in the shared crash directory, prunes
 * that directory, and reports the error through Logger. It then passes the crash to the previous
 * handler, or ends the process with status 10 when there was none. The file work sits inside
 * runCatching, so a storage failure still lets the report and handoff happen.
 */
package diagnostics

import android.app.Application
import app.clock.Timestamps
import app.storage.SharedStorage
import java.io.File
import kotlin.system.exitProcess

internal class CrashHandler(
    private val application: Application,
    private val defaultHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val context = application
        runCatching {
            val file = File(SharedStorage.requirePaths(context).crashDir, "crash-${System.currentTimeMillis()}.log")
            val text = buildString {
                append("time=").append(Timestamps.formatNow()).append('\n')
                append("process=").append(context.packageName).append('\n')
                append("thread=").append(thread.name).append('\n')
                append('\n')
                append(throwable.stackTraceToString())
            }
            file.writeText(text)
            file.parentFile?.let(LogFileCleaner::pruneOldFiles)
        }
        Logger.logError("crash", "Uncaught exception captured, process=${context.packageName}, thread=${thread.name}", throwable)
        // The previous handler decides how the process ends; exitProcess runs only when none was
        // supplied.
        defaultHandler?.uncaughtException(thread, throwable) ?: exitProcess(10)
    }
}
