/*
 * Logs at three levels: each call checks the configured level, writes to Android's log under
 * "appcore", and forwards the entry to the installed LogWriter with a LogContext resolved for the
 * calling thread. Until installSink supplies a writer, entries reach only the Android log. The
 * level stays INFO until configureLevel reads it from saved settings. The object also finds and
 * empties the script log and script-context directories.
 */
package diagnostics

import android.content.Context
import android.util.Log
import app.dranorel.AccountScreen
import app.storage.SharedStorage
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

object Logger {
    @Volatile
    private var level: LogLevel = LogLevel.INFO
    private val sink = AtomicReference<LogWriter?>()

    fun logWarn(message: String) {
        logWarnWithModule("", message)
    }

    fun logInfo(message: String) {
        logInfoWithModule("", message)
    }

    fun configureLevel(context: Context) {
        // A value of " warning " becomes "WARNING" and maps to WARN; any unrecognised or blank
        // value falls back to INFO.
        val normalized = AccountScreen.INSTANCE.loadSettings(context)
            .logLevel
            .trim()
            .uppercase(Locale.ROOT)
            .ifBlank { "INFO" }
        level = when (
            normalized
        ) {
            "ERROR" -> LogLevel.ERROR
            "WARN", "WARNING" -> LogLevel.WARN
            else -> LogLevel.INFO
        }
        // The log calls check the private level; LOG_LEVEL only mirrors it for outside readers.
        LOG_LEVEL.set(level)
    }

    fun installSink(writer: LogWriter?) {
        sink.set(writer)
    }

    fun logWarnWithModule(
        module: String,
        message: String,
    ) {
        if (level.isEnabledFor(LogLevel.WARN)) {
            Log.w("appcore", formatMessage(module, message))
            dispatch("WARN", module, message, null)
        }
    }

    @JvmStatic
    fun logInfoWithModule(
        module: String,
        message: String,
    ) {
        if (level.isEnabledFor(LogLevel.INFO)) {
            Log.i("appcore", formatMessage(module, message))
            dispatch("INFO", module, message, null)
        }
    }

    fun logError(module: String, message: String, throwable: Throwable?) {
        if (level.isEnabledFor(LogLevel.ERROR)) {
            Log.e("appcore", formatMessage(module, message), throwable)
            dispatch("ERROR", module, message, throwable)
        }
    }

    fun logErrorWithCause(message: String, throwable: Throwable?) = logError("", message, throwable)

    /**
     * With module " net ", this gives "[net] message"; a blank module leaves the message
     * unchanged.
     */
    private fun formatMessage(
        module: String,
        message: String,
    ): String = module.trim()
        .takeIf(String::isNotBlank)
        ?.let { "[$it] $message" }
        ?: message

    private fun dispatch(level: String, module: String, message: String, throwable: Throwable?) {
        // The writer is read once, so a sink swapped in meanwhile does not split one entry.
        val writer = sink.get() ?: return
        // The module serves as the tag, so a blank module takes the calling thread's context tag.
        val resolved = LogTagResolver.resolveTag(module)
        writer.write(level, message, throwable, resolved)
    }

    /** The level in force, as configureLevel last set it. */
    @JvmField
    val LOG_LEVEL: AtomicReference<LogLevel> = AtomicReference(LogLevel.INFO)

    fun logErrorWithModule(module: String, message: String, throwable: Throwable? = null) =
        logError(module, message, throwable)


    /**
     * The script's own log files: the shared log directory's "script" folder, where the runtime
     * writes while a script runs.
     */
    fun scriptLogDir(): File? = SharedStorage.cachedPaths.get()?.let { File(it.log, "script") }

    /** The files a script run leaves behind for its context (cache "script-context"). */
    fun scriptContextDir(context: Context): File = File(context.cacheDir, "script-context")

    /** Deletes the last run's context files; without a context there is nothing to reach. */
    fun clearScriptContextFiles(context: Context?) {
        val directory = context?.applicationContext?.let(::scriptContextDir) ?: return
        // Only the contents are removed; the directory itself stays.
        directory.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun clearScriptLogFiles() {
        // Before storage paths are cached, scriptLogDir is null and nothing is deleted.
        scriptLogDir()?.listFiles()?.forEach { it.deleteRecursively() }
    }
}
