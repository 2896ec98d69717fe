/*
 * Runs one prepared Lua script on its own thread. It exposes the bundle through the resolver's
 * thread-local, passes the script and bootstrap bytes to the native bridge, and records the
 * returned string as the latest snapshot. The finally block then undoes all per-run state and
 * opens the latch the starter waits on.
 */
package app.script

import com.ixrelor.android.bridge.NativeBridge
import diagnostics.Logger
import diagnostics.MemoryMonitor
import java.util.concurrent.CountDownLatch

internal class NativeExecuteTask(
    private val source: ScriptBundle,
    private val diagnosticId: String,
    private val entry: ScriptEntry,
    private val scriptSource: ByteArray,
    private val bootstrap: ByteArray,
    private val executedAt: String,
    private val requestedRunId: String?,
    private val completionLatch: CountDownLatch,
) : Runnable {
    override fun run() {
        try {
            ScriptBundleResolver.threadLocal.set(source)
            Logger.logInfoWithModule("startup", "lua-native-start runId=$diagnosticId scriptId=${entry.scriptId}")
            val result = NativeBridge.executeScript(
                scriptSource = scriptSource,
                chunkName = entry.chunkName,
                bootstrap = bootstrap,
            )
            NativeRuntime.saveSnapshot(
                LuaTestSnapshot(
                    assetPath = entry.assetPath,
                    status = result,
                    executedAt = executedAt,
                    errorMessage = if (result.startsWith("ok")) null else result,
                )
            )
            Logger.logInfo("Lua test executed, result=$result")
        } finally {
            ScriptBundleResolver.threadLocal.remove()
            // Wipe the script and bootstrap bytes once the native call has returned
            bootstrap.fill(0)
            scriptSource.fill(0)
            MemoryMonitor.sample("native-execute-finished", diagnosticId)
            // Only runs without a requested run id end memory tracking here, which pairs with the
            // baseline that executeScript starts only for them.
            if (requestedRunId == null) {
                MemoryMonitor.endScript(diagnosticId)
            }
            NativeRuntime.nativeRunning.set(false)
            completionLatch.countDown()
        }
    }
}
