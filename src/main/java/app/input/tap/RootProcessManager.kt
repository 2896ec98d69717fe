package app.input.tap

import android.app.Application
import android.content.Context
import R.FloatingController
import diagnostics.Logger
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One long-lived root shell shared by the app. Callers hold [LOCK] across a start and the
 * scripts they run in it. The shell is the command in [shellCommand] ("su" on a device); a
 * script's success is the exit status of its last command.
 */
object RootProcessManager {
    @JvmField
    val LOCK = Any()

    /**
     * The command that opens the root shell: "su", unless the system property "freeman.rootShell"
     * names another command line (words split at spaces).
     */
    @Volatile
    var shellCommand: List<String> =
        System.getProperty("freeman.rootShell")?.trim()?.takeIf { it.isNotEmpty() }?.split(Regex("\\s+")) ?: listOf("su")

    private var process: Process? = null
    private var writer: BufferedWriter? = null
    private var lines: LinkedBlockingQueue<String>? = null
    private var barVisibleAtStart = false

    /** Opens the root shell unless one is open; false when it cannot be started. */
    fun startSession(context: Context): Boolean = synchronized(LOCK) {
        if (process?.isAlive == true) return true
        barVisibleAtStart = FloatingController.isFloatingBarVisible()
        return runCatching {
            val started = ProcessBuilder(shellCommand).redirectErrorStream(true).start()
            val queue = LinkedBlockingQueue<String>()
            // The shell's output is read on its own thread so a script wait can time out.
            Thread({
                runCatching { started.inputStream.bufferedReader().forEachLine { queue.put(it) } }
            }, "freeman-root-shell-output").apply {
                isDaemon = true
                start()
            }
            process = started
            writer = BufferedWriter(OutputStreamWriter(started.outputStream, Charsets.UTF_8))
            lines = queue
            true
        }.onFailure {
            Logger.logWarnWithModule("root", "Root shell unavailable: ${it.message}")
        }.getOrDefault(false)
    }

    /**
     * Runs [script] in the open shell and waits up to [timeoutSeconds] for it. True only when its
     * last command exited 0; a timeout or a closed shell ends the session and gives false.
     */
    fun executeScript(context: Context, script: String, timeoutSeconds: Long): Boolean = synchronized(LOCK) {
        runScript(script, timeoutSeconds)
    }

    private fun runScript(script: String, timeoutSeconds: Long): Boolean {
        val output = writer ?: return false
        val queue = lines ?: return false
        val marker = "__freeman_done_${UUID.randomUUID()}"
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        try {
            queue.clear()
            output.write(script)
            output.write("\necho \"$marker \$?\"\n")
            output.flush()
            while (true) {
                val remaining = deadline - System.nanoTime()
                val line = queue.poll(remaining.coerceAtLeast(0L), TimeUnit.NANOSECONDS)
                if (line == null) {
                    Logger.logWarnWithModule("root", "Root command timed out after ${timeoutSeconds}s")
                    stopSession()
                    return false
                }
                if (line.startsWith(marker)) return line.substringAfter(' ').trim() == "0"
            }
        } catch (error: Exception) {
            Logger.logWarnWithModule("root", "Root command failed: ${error.message}")
            stopSession()
            return false
        }
    }

    fun stopSession() {
        synchronized(LOCK) {
            runCatching { writer?.close() }
            process?.destroy()
            process = null
            writer = null
            lines = null
        }
    }

    /** Shows the floating bar again if the root request took it away. */
    fun restoreFloatingWindows(application: Application) {
        if (barVisibleAtStart && !FloatingController.isFloatingBarVisible()) {
            FloatingController.showFloatingBar(application)
        }
    }
}
