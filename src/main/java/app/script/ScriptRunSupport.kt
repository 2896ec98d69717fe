package app.script

import android.content.Context
import android.os.SystemClock
import app.license.ErrorMessages
import com.ixrelor.android.bridge.HostPlatformBridge
import com.ixrelor.android.bridge.NativeBridge

/** How long a stop waits for the engine's stopped event once the previous start has ended. */
internal const val NATIVE_STOP_CONFIRM_TIMEOUT_MS = 180_000L

/** The translated text a failed start shows. */
internal fun Throwable.toUserMessage(): String = ErrorMessages.describeError(this)

internal fun buildScriptStartedMessage(runId: String, commandResult: String?): String =
    "script started runId=$runId" + (commandResult?.let { ", command=$it" } ?: "")

/** The run's id with its request time on both clocks and the time since, for the startup trace. */
internal fun startupLogFields(runId: String, requestAtMonotonicMillis: Long, requestAtMillis: Long): String =
    "runId=$runId requestAtMs=$requestAtMillis elapsedMs=${SystemClock.elapsedRealtime() - requestAtMonotonicMillis}"

internal fun formatMemorySummary(context: Context): String =
    "storage=${context.applicationContext.packageName} screens=${HostPlatformBridge.screenFrameMemorySummary()} " +
        "native=${runCatching { NativeBridge.getMemorySampleStatus(false, false) }.getOrElse { "unavailable" }}"

internal fun formatProcessMemory(): String {
    val runtime = Runtime.getRuntime()
    val usedKiB = (runtime.totalMemory() - runtime.freeMemory()) / 1024
    return "javaHeap=${usedKiB}KiB/${runtime.totalMemory() / 1024}KiB/max=${runtime.maxMemory() / 1024}KiB"
}

internal fun createLifecycleDebugMessage(stopMessage: String): String =
    "script lifecycle: $stopMessage, state=${ScriptManager.currentStatus().state}, generation=${ScriptManager.generation.get()}"

/** Waits for the engine's [event] (the latest event counts), or returns the latest on timeout. */
internal fun waitForNativeEvent(event: String, accept: (NativeBridge.Event) -> Boolean): NativeBridge.Event =
    NativeBridge.awaitEvent(event, NATIVE_STOP_CONFIRM_TIMEOUT_MS, accept)
