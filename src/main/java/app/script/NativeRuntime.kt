/*
 * Runs native Lua scripts one at a time and keeps the latest run outcome both in memory and in
 * shared preferences. executeScript reads the script entry and bytes, builds a bootstrap chunk
 * from the drop id and saved config, and claims the nativeRunning flag. It then hands the bytes to
 * a NativeExecuteTask on a new thread and waits on its latch. Each stage saves a status snapshot,
 * and the method returns whichever snapshot is latest. The task clears the flag when it ends, and
 * awaitIdle polls that flag.
 */
package app.script

import android.content.Context
import android.os.SystemClock
import app.clock.Timestamps
import app.control.NavigationAction
import diagnostics.Logger
import diagnostics.MemoryMonitor
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal object NativeRuntime {
    private val appContext = AtomicReference<Context?>(null)
    /**
     * Holds the bundle key of the last run that claimed the flag. It stays null until the first
     * run, so the first run never fires the switch action.
     */
    private var loadedPackageKey: String? = null
    private val runSerial = AtomicInteger()
    /**
     * Set by a successful compareAndSet in executeScript. It is cleared by the task's finally
     * block, or by the start-failure path.
     */
    internal val nativeRunning: AtomicBoolean = AtomicBoolean(false)
    /**
     * Serves as the value until attach loads the persisted snapshot, and attach falls back to
     * these same defaults for missing keys.
     */
    internal val lastSnapshot: AtomicReference<LuaTestSnapshot> = AtomicReference(
        LuaTestSnapshot(
            assetPath = "lua/compat/freeman_old_api_bulk_smoke.lua",
            status = "waiting",
            executedAt = "not executed",
            errorMessage = null,
        )
    )

    /**
     * Falls back to the default entry until attach or executeScript has stored a context.
     */
    fun currentAppInfo(): ScriptEntry {
        val context = appContext.get() ?: return ScriptEntries.DEFAULT_ENTRY
        return ScriptEntries.loadScriptEntry(context)
    }

    fun attach(context: Context) {
        val applicationContext = context.applicationContext
        appContext.set(applicationContext)
        AppContextHolder.set(applicationContext)
        val preferences = applicationContext.getSharedPreferences(
            "freeman_lua_test_runner",
            Context.MODE_PRIVATE,
        )
        lastSnapshot.set(
            LuaTestSnapshot(
                assetPath = preferences.getString(
                    "asset_path",
                    "lua/compat/freeman_old_api_bulk_smoke.lua",
                ) ?: "lua/compat/freeman_old_api_bulk_smoke.lua",
                status = preferences.getString("status", "waiting") ?: "waiting",
                executedAt = preferences.getString("executed_at", "not executed") ?: "not executed",
                errorMessage = preferences.getString("error_message", null),
            )
        )
    }

    /**
     * The in-memory value is updated first. With no stored context, only memory changes. apply()
     * writes the preferences asynchronously.
     */
    fun saveSnapshot(snapshot: LuaTestSnapshot) {
        lastSnapshot.set(snapshot)
        val context = appContext.get() ?: return
        context.getSharedPreferences("freeman_lua_test_runner", Context.MODE_PRIVATE).edit()
            .putString("asset_path", snapshot.assetPath)
            .putString("status", snapshot.status)
            .putString("executed_at", snapshot.executedAt)
            .putString("error_message", snapshot.errorMessage)
            .apply()
    }

    /**
     * Polls every 50 ms until the flag clears or the deadline passes. For example, timeoutMs 120
     * sleeps about three times before the final check. A timeout of 0 checks only once.
     */
    fun awaitIdle(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (nativeRunning.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        return !nativeRunning.get()
    }

    /**
     * Runs with a caller-chosen run id and drop id, and waits with no timeout.
     */
    fun runScript(
        context: Context,
        runId: String,
        dropId: String?,
        action: NativeReadyAction?,
    ): LuaTestSnapshot {
        return executeScript(
            context = context,
            timeoutMs = null,
            entryFunction = action,
            requestedRunId = runId,
            requestedDropId = dropId,
        )
    }

    fun executeScript(
        context: Context,
        timeoutMs: Long?,
        entryFunction: (() -> Unit)? = null,
        requestedRunId: String? = null,
        requestedDropId: String? = null,
    ): LuaTestSnapshot {
        val applicationContext = context.applicationContext
        appContext.set(applicationContext)
        val entry = ScriptEntries.loadScriptEntry(applicationContext)
        val scriptId = entry.scriptId
        val assetPath = entry.assetPath
        val currentContext = applicationContext.applicationContext
        appContext.set(currentContext)
        val executedAt = Timestamps.formatNow()
        // Runs without a requested id get a random UUID. That UUID also triggers the memory
        // baseline below and the matching end in the task.
        val diagnosticId = requestedRunId ?: UUID.randomUUID().toString()
        val requestedAtMs = SystemClock.elapsedRealtime()
        // Catches a failure to resolve the bundle, and a null byte read, which checkNotNull turns
        // into an IllegalStateException.
        val prepared = runCatching {
            val source = ScriptBundleResolver.resolve(currentContext, scriptId)
            val scriptSource = checkNotNull(source.readScriptBytes(currentContext, assetPath)) {
                "脚本尚未就绪或缺少入口：$assetPath"
            }
            source to scriptSource
        }
        prepared.onFailure { error ->
            saveSnapshot(LuaTestSnapshot(assetPath, "asset read failed", executedAt, error.message))
            Logger.logErrorWithCause("Lua test asset load failed", error)
            // This returns from executeScript itself, because onFailure is inline. No flag has
            // been claimed yet, so nothing needs releasing.
            return lastSnapshot.get()
        }
        val (source, scriptSource) = prepared.getOrThrow()
        val assetReadAtMs = SystemClock.elapsedRealtime()
        // Every inserted value goes through escapeLuaString, so quotes or newlines in an id or
        // config value stay inside one Lua string literal.
        val bootstrap = buildString {
            append("__freemanDropRunId = ")
            append(if (requestedDropId == null) "nil" else ScriptConfigStore.escapeLuaString(requestedDropId))
            append("\n")
            // With a drop id, the chunk asserts that the result callback exists. It also clears
            // the module cache so that require loads queuedDropResult afresh. A missing piece
            // therefore fails inside Lua, not here.
            if (requestedDropId != null) {
                append("assert(type(freemanReportDropResult) == 'function', 'engine lacks drop result callback')\n")
                append("package.loaded.queuedDropResult = nil\n")
                append("assert(type(require('queuedDropResult')) == 'function', '当前脚本包不支持批量丢货结果回传')\n")
            }
            append("__freemanUiConfig = __freemanUiConfig or {}\n")
            // Emits one assignment per saved field. For example, field x with value 1 becomes an
            // assignment of "1" at key "x". readConfig can throw here, outside runCatching, before
            // any flag is claimed.
            for ((fieldId, value) in ScriptConfigStore.readConfig(currentContext)) {
                append("__freemanUiConfig[")
                append(ScriptConfigStore.escapeLuaString(fieldId))
                append("] = ")
                append(ScriptConfigStore.escapeLuaString(value))
                append("\n")
            }
            append("__freemanInjectedUiConfig = __freemanUiConfig\n")
        }.toByteArray(Charsets.UTF_8)
        val configReadAtMs = SystemClock.elapsedRealtime()
        // Saved before the flag is claimed, so even a rejected concurrent call records "asset
        // loaded" before its "already running" snapshot.
        saveSnapshot(LuaTestSnapshot(assetPath, "asset loaded", executedAt, null))
        Logger.logInfoWithModule(
            "startup",
            "lua-entry-loaded runId=$diagnosticId scriptId=$scriptId " +
                "entryMs=${assetReadAtMs - requestedAtMs} " +
                "savedConfigMs=${configReadAtMs - assetReadAtMs}"
        )
        // Only one caller can win this compareAndSet. A loser wipes its own bytes, because no task
        // will take ownership of them.
        if (!nativeRunning.compareAndSet(false, true)) {
            bootstrap.fill(0)
            scriptSource.fill(0)
            saveSnapshot(
                LuaTestSnapshot(
                    assetPath = assetPath,
                    status = "native execute already running",
                    executedAt = executedAt,
                    errorMessage = "previous native execute has not finished",
                )
            )
            return lastSnapshot.get()
        }
        // If the switch action or entryFunction throws, the flag is released and the bytes are
        // wiped before rethrowing, so a failed start does not block later runs.
        try {
            val packageKey = source.sourceKey
            // Switching to a different script package requires a VM restart
            if (loadedPackageKey != null && loadedPackageKey != packageKey) {
                NavigationAction(1, this).invoke()
            }
            loadedPackageKey = packageKey
            entryFunction?.invoke()
        } catch (error: Throwable) {
            bootstrap.fill(0)
            scriptSource.fill(0)
            nativeRunning.set(false)
            throw error
        }
        // currentAppInfo reloads the entry from the stored context rather than reusing entry.
        saveSnapshot(LuaTestSnapshot(currentAppInfo().assetPath, "native execute start", executedAt, null))
        if (requestedRunId == null) {
            MemoryMonitor.startBaseline(
                context = applicationContext,
                reason = "script-start",
                runId = diagnosticId,
            )
        }
        MemoryMonitor.sample("native-execute-start", diagnosticId)
        val completionLatch = CountDownLatch(1)
        val executeTask = NativeExecuteTask(
            source = source, diagnosticId = diagnosticId, entry = entry,
            scriptSource = scriptSource, bootstrap = bootstrap, executedAt = executedAt,
            requestedRunId = requestedRunId, completionLatch = completionLatch,
        )
        // From here the task owns both byte arrays and wipes them when it ends. The daemon setting
        // keeps the thread from holding the process open.
        Thread(
            executeTask,
            "acme-native-execute",
        ).apply {
            isDaemon = true
            start()
        }
        // With no timeout, this waits until the latch opens and ignores interrupts. The interrupt
        // flag is restored afterwards so callers still see it.
        val completed = if (timeoutMs == null) {
            var interrupted = false
            while (completionLatch.count != 0L) {
                try {
                    completionLatch.await()
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
            if (interrupted) Thread.currentThread().interrupt()
            true
        } else {
            completionLatch.await(timeoutMs, TimeUnit.MILLISECONDS)
        }
        // On timeout the worker thread keeps running and nativeRunning stays true until it
        // finishes, so overlapping calls report "already running". The task's own result may later
        // replace this timeout snapshot.
        if (!completed) {
            timeoutMs?.let { waitMs ->
                saveSnapshot(
                    LuaTestSnapshot(
                        assetPath = currentAppInfo().assetPath,
                        status = "native execute timeout",
                        executedAt = executedAt,
                        errorMessage = "native execute exceeded ${waitMs}ms",
                    )
                )
                Logger.logErrorWithCause("Lua test native execution timeout after ${waitMs}ms", null)
            }
        }
        // Normally this is the task's result. After a timeout it is the timeout snapshot, unless
        // the task has saved since.
        return lastSnapshot.get()
    }

}
