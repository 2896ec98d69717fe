package diagnostics

import android.content.Context
import android.os.Debug
import android.os.SystemClock
import android.util.Log
import com.ixrelor.android.bridge.HostPlatformBridge
import com.ixrelor.android.bridge.NativeBridge
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

/**
 * Samples process memory, logs each sample under module "memory" and appends it to
 * filesDir/memory/memory-samples.log.
 */
object MemoryMonitor {
    @Volatile
    private var appContext: Context? = null
    private val baseline = AtomicReference<MemorySnapshot?>(null)
    private var scheduler: ScheduledThreadPoolExecutor? = null
    private var runId: String? = null
    private var lastCounters = 0L to 0L
    private var lastWindowStartMs = 0L
    private val lock = Any()

    @Synchronized
    fun startBaseline(context: Context, reason: String, runId: String?) {
        appContext = context.applicationContext
        // Without a run id, once sampling is scheduled, this only records a sample and keeps the
        // current baseline and run.
        if (runId == null && scheduler != null) {
            sample(reason, null)
            return
        }
        val snapshot = captureSnapshot()
        this.runId = runId
        baseline.set(snapshot)
        lastCounters = HostPlatformBridge.frameCounters()
        lastWindowStartMs = snapshot.elapsedMs
        recordSample("baseline:$reason", snapshot, this.runId)
        // Created once; with fixed delay, a slow sample pushes back the next one instead of
        // overlapping it.
        if (scheduler == null) scheduler = ScheduledThreadPoolExecutor(1, NamedThreadFactory("memory-status")).apply {
            removeOnCancelPolicy = true
            scheduleWithFixedDelay({ sample("periodic", null) }, 30_000, 30_000, TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized
    fun endScript(runId: String) {
        // Ids other than the active run are ignored, so a stale caller cannot end a newer run.
        if (this.runId != runId) return
        sample("script-finished", null)
        this.runId = null
    }

    @Synchronized
    fun sample(reason: String, runId: String?) {
        recordSample(reason, captureSnapshot(), runId ?: this.runId)
    }

    private fun recordSample(reason: String, snapshot: MemorySnapshot, activeRunId: String?) {
        // Deltas appear only when the sample's run id equals the active one, with null matching
        // null.
        val base = baseline.get()?.takeIf { activeRunId == runId }
        val delta = base?.let {
            "pssDelta=${snapshot.totalPssKb - it.totalPssKb}KiB," +
                "javaHeapDelta=${formatKiB(snapshot.javaUsedBytes - it.javaUsedBytes)}," +
                "nativeHeapDelta=${formatKiB(snapshot.nativeHeapBytes - it.nativeHeapBytes)}," +
                "rssDelta=${snapshot.rssKb - it.rssKb}KiB"
        } ?: "baseline=unavailable"
        // Only these reasons close an activity window; counts cover the time since the previous
        // closing sample or baseline.
        val activitySegment = if (reason == "script-finished" || reason == "periodic" || reason == "service-destroyed") {
            val counters = HostPlatformBridge.frameCounters()
            ", windowMs=${snapshot.elapsedMs - lastWindowStartMs}" +
                ",refreshes=${counters.first - lastCounters.first}" +
                ",decodedFrames=${counters.second - lastCounters.second}".also {
                    // Placed in also on the last piece, so the reset runs after all three
                    // differences have used the old values.
                    lastCounters = counters
                    lastWindowStartMs = snapshot.elapsedMs
                }
        } else ""
        val line = "reason=$reason, runId=${activeRunId ?: "idle"}, " +
            "time=${snapshot.wallTimeMs},at=${snapshot.elapsedMs}ms," +
            "pss=${snapshot.totalPssKb}KiB(java=${snapshot.javaPssKb}KiB," +
            "native=${snapshot.nativePssKb}KiB,graphics=${snapshot.graphicsPssKb}KiB," +
            "code=${snapshot.codePssKb}KiB,stack=${snapshot.stackPssKb}KiB," +
            "other=${snapshot.otherPssKb}KiB),rss=${snapshot.rssKb}KiB," +
            "hwm=${snapshot.highWaterRssKb}KiB," +
            "javaHeap=${formatKiB(snapshot.javaUsedBytes)}/${formatKiB(snapshot.javaCommittedBytes)}/max=${formatKiB(snapshot.javaMaxBytes)}," +
            "nativeHeap=${formatKiB(snapshot.nativeHeapBytes)}, delta=$delta$activitySegment, " +
            "screens=${HostPlatformBridge.screenFrameMemorySummary()}, " +
            "nativeRuntime=${
                runCatching { NativeBridge.getMemorySampleStatus(reason.startsWith("baseline:"), activitySegment.isNotEmpty()) }
                    .fold(
                        onSuccess = { it },
                        onFailure = { "unavailable:${it.javaClass.simpleName}" },
                    )
            }"
        // Filtered by the logger's level; the file below is written regardless.
        Logger.logInfoWithModule("memory", line)
        // Until startBaseline has stored a context, samples reach only the log.
        val context = appContext ?: return
        runCatching {
            val dir = File(context.filesDir, "memory").apply { mkdirs() }
            val file = File(dir, "memory-samples.log")
            val bytes = "$line\n".toByteArray()
            val max = 2L * 1024 * 1024
            // The length check, rotation and append happen together under one lock; a failed check
            // throws, so the line is skipped and a warning is logged.
            synchronized(lock) {
                if (file.length() + bytes.size > max) {
                    val previous = File(dir, "memory-samples.log.1")
                    check(!previous.exists() || previous.delete()) {
                        "cannot rotate memory history backup"
                    }
                    check(!file.exists() || file.renameTo(previous)) {
                        "cannot rotate memory history"
                    }
                }
                FileOutputStream(file, true).use { stream ->
                    stream.write(bytes)
                    // Forces the line to storage before the lock is released.
                    stream.fd.sync()
                }
            }
        }.onFailure { Log.w("appcore", "memory history write failed", it) }
    }

    /**
     * Truncates to tenths: 1536 bytes gives "1.5KiB", 2047 gives "1.9KiB", -512 gives "-0.5KiB".
     */
    private fun formatKiB(bytes: Long): String {
        val whole = abs(bytes) / 1024
        val tenth = abs(bytes % 1024) * 10 / 1024
        return "${if (bytes < 0) "-" else ""}$whole.${tenth}KiB"
    }

    private fun captureSnapshot(): MemorySnapshot {
        val runtime = Runtime.getRuntime()
        val memory = Debug.MemoryInfo().apply { Debug.getMemoryInfo(this) }
        // A missing or unparsable stat reads as -1.
        fun stat(key: String): Long = memory.getMemoryStat(key)?.toLongOrNull() ?: -1L
        // Reads "VmRSS:   12345 kB" as 12345; -1 if the key is absent or the file cannot be read.
        fun status(key: String): Long = runCatching {
            File("/proc/self/status").useLines { lines ->
                lines.firstOrNull { it.startsWith("$key:") }
                    ?.substringAfter(':')
                    ?.trim()
                    ?.substringBefore(' ')
                    ?.toLongOrNull()
            } ?: -1L
        }.getOrDefault(-1L)
        return MemorySnapshot(
            wallTimeMs = System.currentTimeMillis(),
            elapsedMs = SystemClock.elapsedRealtime(),
            javaUsedBytes = runtime.totalMemory() - runtime.freeMemory(),
            javaCommittedBytes = runtime.totalMemory(),
            javaMaxBytes = runtime.maxMemory(),
            nativeHeapBytes = Debug.getNativeHeapAllocatedSize(),
            totalPssKb = memory.totalPss.toLong(),
            javaPssKb = memory.dalvikPss.toLong(),
            nativePssKb = memory.nativePss.toLong(),
            graphicsPssKb = stat("summary.graphics"),
            codePssKb = stat("summary.code"),
            stackPssKb = stat("summary.stack"),
            otherPssKb = memory.otherPss.toLong(),
            rssKb = status("VmRSS"),
            highWaterRssKb = status("VmHWM"),
        )
    }
}
