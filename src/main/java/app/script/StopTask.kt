/*
 * Stops the running script and then optionally restarts it. It halts native execution and waits
 * for the previous start worker, then releases screen capture and the log window. It records the
 * stop under the owner lock. Any failure instead records FAILED and reports a pending drop request
 * as not started.
 */
package app.script

import android.content.Context
import app.clock.Timestamps
import R.FloatingController
import com.ixrelor.android.bridge.HostPlatformBridge
import com.ixrelor.android.bridge.NativeBridge
import com.ixrelor.core.api.ScriptFlow
import diagnostics.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class StopTask(
    private val previousStart: CountDownLatch?,
    private val owner: ScriptManager,
    private val dropId: String?,
    private val message: String?,
    private val context: Context?,
    private val generation: Int,
    private val onStart: (() -> Unit)?
) : Runnable {
    override fun run() {
        try {
            // Each check throws on failure or timeout and jumps to the catch, so the teardown
            // steps below are skipped.
            check(NativeBridge.stopGuarded()) { "runtime stop failed" }
            check(NativeRuntime.awaitIdle(5000)) { "native execution did not stop" }
            if (previousStart != null) {
                check(previousStart.await(5, TimeUnit.SECONDS)) { "previous start worker did not stop" }
            }
            NativeBridge.clearFrameSafely()
            HostPlatformBridge.shutdownScreenCaptureProviders()
            FloatingController.closeScriptLog()
            synchronized(owner) {
                val detail = message ?: "runtime stopped"
                val appInfo = NativeRuntime.currentAppInfo()
                NativeRuntime.saveSnapshot(
                    LuaTestSnapshot(appInfo.assetPath, "stopped", Timestamps.formatNow(), detail)
                )
                ScriptManager.applyFlowEvent(ScriptFlow.Event.STOPPED, detail)
                ScriptManager.stopping.set(false)
                // A restart happens only if no newer generation has begun. With a drop id, onStart
                // must be set, or checkNotNull throws.
                if (context != null && ScriptManager.generation.get() == generation) {
                    if (dropId == null) {
                        ScriptManager.start(context)
                    } else {
                        checkNotNull(onStart)()
                        ScriptManager.launchScript(context, dropId)
                    }
                } else if (dropId != null) {
                    HostPlatformBridge.reportDropResult(dropId, false, "丢货启动请求已取消")
                }
            }
        } catch (t: Throwable) {
            // Exceptions from the restart calls also land here after STOPPED was already applied,
            // so FAILED follows it.
            synchronized(owner) {
                ScriptManager.applyFlowEvent(ScriptFlow.Event.FAILED, t.message)
                ScriptManager.stopping.set(false)
            }
            Logger.logError("lua-stop", "Failed to stop script", t)
            if (dropId != null) {
                HostPlatformBridge.reportDropResult(dropId, false, "丢货未启动：${t.message}")
            }
        }
    }
}
