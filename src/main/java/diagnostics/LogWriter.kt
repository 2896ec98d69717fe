/*
 * Forwards log entries to the server on one background thread. write filters and formats an entry,
 * then queues a DeviceCommandTask that holds this writer and attempt 1. The writer gives the task
 * upload to send an entry and retry to queue it again. Both calls go through the same executor, so
 * entries are sent one at a time in queue order.
 */
package diagnostics

import android.content.Context
import app.device.DeviceApiClient
import app.device.DeviceCommandTask
import app.device.DeviceIdentityStore
import app.device.ServerSettings
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LogWriter(context: Context) {
    private val appContext = context.applicationContext
    private val identityStore = DeviceIdentityStore(appContext)
    /**
     * There is one worker and up to 200 waiting tasks; DiscardPolicy silently drops any task
     * submitted while the queue is full, retries included.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(200),
        NamedThreadFactory("LogWriter"),
        ThreadPoolExecutor.DiscardPolicy(),
    )

    fun write(level: String, message: String, throwable: Throwable?, snapshot: LogContext) {
        val commandId = snapshot.commandId
        // INFO lines are only forwarded when they belong to a command.
        if ((commandId == null || commandId <= 0L) && level.uppercase(Locale.ROOT) == "INFO") return
        // With a throwable, the text becomes the message, then the exception's simple class name
        // with ": reason" if non-blank, then one "  at frame" line per stack element.
        val detail = throwable?.let {
            val stack = it.stackTrace.toList().joinToString(
                separator = "\n",
                transform = StackTraceLineFormatter::invoke,
            )
            buildString {
                append(message).append("\n").append(it.javaClass.simpleName)
                it.message?.takeIf(String::isNotBlank)?.let { value -> append(": ").append(value) }
                if (stack.isNotBlank()) append("\n").append(stack)
            }
        } ?: message
        // The text is cut to 8,000 characters; a blank tag becomes "android".
        executor.execute(
            DeviceCommandTask(
                writer = this,
                commandId = commandId,
                level = level,
                message = detail.take(8_000),
                tag = snapshot.tag.ifBlank { "android" },
                attempt = 1,
            ),
        )
    }

    /** Sends one entry to the server under this device's id; failures throw to the task. */
    internal fun upload(commandId: Long?, level: String, message: String, tag: String) {
        DeviceApiClient(ServerSettings.getBaseUrl(appContext))
            .uploadLog(identityStore.getDeviceId(), commandId, level, message, tag)
    }

    /** Queues another attempt behind the entries already waiting. */
    internal fun retry(task: Runnable) {
        executor.execute(task)
    }
}
