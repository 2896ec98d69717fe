/*
 * Runs once the native side is ready. It authorizes the run, installs a session lease, starts a
 * background worker for that lease and marks the script status as confirmed with the new session
 * id, then logs startup timing.
 */
package app.script

import android.os.SystemClock
import app.control.BackgroundTask
import diagnostics.Logger
import java.util.concurrent.CountDownLatch

internal class NativeReadyAction(
    private val preparation: ScriptStartPreparation,
    private val manager: ScriptManager,
    private val runId: String,
    private val activationMs: Long,
    private val nativePreparationMs: Long,
    private val generation: Int,
    private val latch: CountDownLatch
) : () -> Unit {
    override fun invoke() {
        ScriptManager.checkGeneration(generation)
        val authorizationStart = SystemClock.elapsedRealtime()
        // The authorization call runs outside the manager lock. Its result is cast to String, so
        // any other type throws here before any state changes.
        val sessionId = preparation.authorizeNativeStart() as String
        val readyAt = SystemClock.elapsedRealtime()
        synchronized(manager) {
            // The generation is checked again under the lock because it may have moved on while
            // authorization ran.
            ScriptManager.checkGeneration(generation)
            val leaseStartedAt = readyAt
            val lease = SessionLease(sessionId, leaseStartedAt)
            ScriptManager.heartbeat = lease
            Thread(BackgroundTask(lease, latch), "example-script-authorization").start()
            ScriptManager.state.set(
                ScriptManager.currentStatus().copy(executionConfirmed = true, runSessionId = sessionId)
            )
        }
        val finalAuthorizationMs = SystemClock.elapsedRealtime() - authorizationStart
        Logger.logInfoWithModule(
            "startup-timing",
            "script native ready runId=$runId activationMs=$activationMs nativePreparationMs=$nativePreparationMs finalAuthorizationMs=$finalAuthorizationMs"
        )
    }
}
