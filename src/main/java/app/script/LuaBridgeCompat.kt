package app.script

import android.content.Context
import android.os.SystemClock
import app.update.HotUpdateManager
import app.update.PreparedScript
import diagnostics.Logger
import java.util.concurrent.CountDownLatch

/**
 * Runs the authorized start's script on the native engine and waits for the run to end: the
 * startup hook activates the checked script update first, a failed run rolls that update back,
 * and the caller learns whether the run ended by itself or was stopped.
 */
object LuaBridgeCompat {
    /** How a run ended for its caller: by itself, or stopped while the start waited on it. */
    enum class RollbackAction {
        NONE,
        STOPPED,
    }

    /**
     * Runs the pending drop command's run (its dropRunId goes into the prelude) on the [engine]
     * engine, waiting at most [timeoutMs] for it.
     */
    fun dropAndWait(
        timeoutMs: Long,
        engine: String,
        prepared: PreparedScript?,
        generation: Long,
        onFinished: (RollbackAction) -> Unit,
    ) {
        val context = checkNotNull(AppContextHolder.getOrNull()) { "应用尚未初始化" }
        val dropRunId = app.device.DeviceApiClient(context).loadPendingCommand()?.dropRunId
            ?.takeIf { it.isNotBlank() } ?: error("群控丢货会话已结束或被替换")
        Logger.logInfoWithModule("lua", "drop run $dropRunId on $engine engine")
        runAndWait(context, prepared, dropRunId, generation, timeoutMs, onFinished)
    }

    internal fun runAndWait(
        context: Context,
        prepared: PreparedScript?,
        dropRunId: String?,
        generation: Long,
        timeoutMs: Long?,
        onFinished: (RollbackAction) -> Unit,
    ) {
        val runId = checkNotNull(ScriptManager.lastRunId) { "script start missing" }
        val preparation = checkNotNull(ScriptManager.activePreparation) { "script start not authorized" }
        val activationStartedAt = SystemClock.elapsedRealtime()
        if (prepared != null &&
            !HotUpdateManager.activateBeforeStart(context, prepared.scriptId, runId, prepared.requestedAtMs)
        ) {
            Logger.logWarnWithModule("hot-update", "Another activation is running; starting the installed script")
        }
        val activationMs = SystemClock.elapsedRealtime() - activationStartedAt
        val runEnded = CountDownLatch(1)
        val readStartedAt = SystemClock.elapsedRealtime()
        val snapshot = try {
            NativeRuntime.executeScript(
                context = context,
                timeoutMs = timeoutMs,
                entryFunction = {
                    NativeReadyAction(
                        preparation,
                        ScriptManager,
                        runId,
                        activationMs,
                        SystemClock.elapsedRealtime() - readStartedAt,
                        generation.toInt(),
                        runEnded,
                    ).invoke()
                },
                requestedRunId = runId,
                requestedDropId = dropRunId,
            )
        } finally {
            runEnded.countDown()
        }
        when {
            snapshot.status == "stopped" || ScriptManager.generation.get() != generation.toInt() ->
                onFinished(RollbackAction.STOPPED)
            snapshot.errorMessage != null -> {
                val reason = "${snapshot.status}: ${snapshot.errorMessage}"
                HotUpdateManager.rollbackAfterFailure(context, reason)
                error(reason)
            }
            else -> onFinished(RollbackAction.NONE)
        }
    }
}
