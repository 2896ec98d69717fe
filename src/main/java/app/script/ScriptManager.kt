/*
 * Drives the script lifecycle. handleCommand asks the loaded runtime's ScriptFlow, or a built-in
 * fallback, which operation to take. launchScript and stopScript claim the starting or stopping
 * flag, then hand the slow work to a StartTask or StopTask thread. A start authorizes the device,
 * prepares the runtime and encrypted script, opens a heartbeat session and runs the script or a
 * drop run; a stop asks the native engine to stop and waits for its stopped event. Statuses land
 * in the shared Snapshot, the generation counter cancels outdated tasks, and latches order each
 * start after the previous stop.
 */
package app.script

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.clock.Timestamps
import app.control.RunSessionTask
import app.device.AuthStatusRequest
import app.device.DeviceApiClient
import app.device.DeviceIdentityStore
import app.device.HeartbeatManager
import app.device.ScriptStartRequest
import app.device.ServerSettings
import app.device.AuthLinkLostException
import app.device.AuthStoppedException
import app.device.DeviceApiException
import app.device.HeartbeatResponse
import app.device.PollCommandResultRequest
import R.FloatingController
import app.license.DeviceCommandHandler
import app.license.ErrorMessages
import app.dranorel.ConfigReadException
import app.service.ServiceLauncher
import app.storage.SharedStorage
import app.update.HotUpdateManager
import app.update.PreparedScript
import app.update.RuntimeInstaller
import app.update.RuntimeLoader
import app.update.UpdateProgressNotifier
import com.ixrelor.android.bridge.HostPlatformBridge
import com.ixrelor.android.bridge.NativeBridge
import com.ixrelor.android.service.DalbeRaService
import com.ixrelor.core.api.ScriptFlow
import diagnostics.Logger
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal object ScriptManager {
    /**
     * Latest published status. publishStatus replaces it with a copy, so executionConfirmed and
     * runSessionId keep whatever value the snapshot already holds.
     */
    val state = AtomicReference(
        Snapshot(
            state = ScriptState.IDLE,
            action = "waiting",
            updatedAt = "not updated",
            message = null,
            executionConfirmed = false,
            runSessionId = "",
        ),
    )
    /**
     * Set by launchScript's compareAndSet. It is cleared when the start thread ends, or by
     * launchScript itself if it fails before starting that thread, so only one launch proceeds at
     * a time.
     */
    val starting = AtomicBoolean(false)
    /**
     * Set by stopScript's compareAndSet and cleared only in StopTask's finally. While it is set,
     * further stopScript calls return at once and fallback start commands are ignored.
     */
    val stopping = AtomicBoolean(false)
    /**
     * Bumped by each launch, each stop, stopForSession and a flow STOP arriving while stopping. A
     * task holding an older value fails checkGeneration at its next check.
     */
    val generation = AtomicInteger(0)
    /**
     * Lease from the latest heartbeat response. recordHeartbeat sets it; checkHeartbeatTimeout and
     * the end of a start thread clear it.
     */
    var heartbeat: SessionLease? = null
    /**
     * Latch of the latest launch, released when its start thread ends. stopScript hands the
     * current one to the stop thread to wait on.
     */
    var startLatch: CountDownLatch? = null
    /**
     * Released when the latest stop has finished, which a new start waits on. No stop has run at
     * first.
     */
    @Volatile
    var stopLatch: CountDownLatch = CountDownLatch(0)
    @Volatile
    var lastRunId: String? = null

    fun currentStatus(): Snapshot = state.get()

    /** The lease watcher's name for [heartbeat]. */
    var activeLease: SessionLease?
        get() = heartbeat
        set(value) {
            heartbeat = value
        }

    /** The authorized preparation of the start in progress, which the native start completes. */
    @Volatile
    var activePreparation: ScriptStartPreparation? = null

    /** The lease watcher's name for [checkHeartbeatTimeout]. */
    fun onLeaseExpired(nowElapsedMillis: Long): Boolean = checkHeartbeatTimeout(nowElapsedMillis)

    // Without a loaded runtime package there is no flow; callers fall back to built-in handling.
    fun currentFlow(): ScriptFlow? {
        val environment = RuntimeLoader.loadedRuntime?.environment ?: return null
        // A loaded runtime whose environment returns no ScriptFlow is an error, not a reason to
        // fall back.
        return environment.scriptFlow() ?: error("运行包缺少脚本控制接口")
    }

    fun isExpiredMessage(message: String): Boolean {
        // Only the English word is matched case-insensitively; the two other terms are matched as
        // given. Example: "License EXPIRED" lowercases to contain "expired", so it returns true.
        val lower = message.lowercase()
        return lower.contains("expired") ||
            message.contains("过期") ||
            message.contains("到期")
    }

    fun applyFlowEvent(event: ScriptFlow.Event, message: String?) {
        val flow = currentFlow()
        if (flow != null) {
            // The flow maps the event and message to a state name, action and message.
            // ScriptState.valueOf throws IllegalArgumentException if that name is not a
            // ScriptState constant.
            val result = flow.result(event, message)
            publishStatus(ScriptState.valueOf(result.state), result.action, result.message)
            return
        }
        // Without a flow only these five events have a state. Any other event, such as PAUSED or
        // RESTARTING, throws IllegalStateException.
        val state = when (event) {
            ScriptFlow.Event.START -> ScriptState.RUNNING
            ScriptFlow.Event.STOPPING -> ScriptState.STOPPING
            ScriptFlow.Event.STOPPED -> ScriptState.STOPPED
            ScriptFlow.Event.EXPIRED -> ScriptState.AUTH_EXPIRED
            ScriptFlow.Event.FAILED -> ScriptState.FAILED
            else -> error("运行环境安装前不支持 $event")
        }
        publishStatus(state, event.name, message)
    }

    /**
     * This is java.util.concurrent's CancellationException, which both task threads catch as a
     * quiet exit.
     */
    fun checkGeneration(expectedGeneration: Int) {
        if (generation.get() != expectedGeneration) {
            throw CancellationException("script start cancelled")
        }
    }

    /**
     * Keeps executionConfirmed and runSessionId and stamps updatedAt with the current time.
     */
    fun publishStatus(status: ScriptState, action: String, message: String?) {
        state.set(
            currentStatus().copy(
                state = status,
                action = action,
                updatedAt = Timestamps.formatNow(),
                message = message,
            ),
        )
    }

    @Synchronized
    fun handleCommand(command: ScriptFlow.Command, context: Context?, resetToDefault: Boolean = false) {
        val flow = currentFlow() ?: run {
            // Fallback when no runtime flow exists. START, RESUME and RESTART all launch unless a
            // start or stop is in flight, STOP stops, and anything else is ignored.
            when (command) {
                ScriptFlow.Command.START, ScriptFlow.Command.RESUME, ScriptFlow.Command.RESTART -> {
                    if (starting.get() || stopping.get()) return
                    if (resetToDefault) {
                        ScriptEntries.saveScriptEntry(context!!, ScriptEntries.DEFAULT_ENTRY)
                    }
                    launchScript(context!!, null)
                }

                ScriptFlow.Command.STOP -> stopScript(null, null, null)
                else -> Unit
            }
            return
        }
        // A repeated STOP while stopping supersedes the running stop. Its generation check then
        // fails, so it skips its final event, onStopped and any restart, but its finally still
        // clears the stopping flag.
        if (command == ScriptFlow.Command.STOP && stopping.get()) {
            generation.incrementAndGet()
        }
        val snapshot = currentStatus()
        // The flow decides from the state name, both flags and executionConfirmed; a null decision
        // throws.
        when (
            flow.decide(command, snapshot.state.name, starting.get(), stopping.get(), snapshot.executionConfirmed)
                ?: error("运行包未返回脚本控制动作")
        ) {
            ScriptFlow.Operation.START -> {
                if (resetToDefault) {
                    ScriptEntries.saveScriptEntry(context!!, ScriptEntries.DEFAULT_ENTRY)
                }
                launchScript(context!!, null)
            }

            ScriptFlow.Operation.PAUSE -> {
                // Any exception from the native pause counts as a refusal and is published as
                // FAILED.
                val paused = runCatching {
                    NativeBridge.pauseRuntime()
                }.getOrDefault(false)
                if (paused) {
                    val current = LuaTestRunner.currentAppInfo()
                    LuaTestRunner.saveSnapshot(
                        LuaTestSnapshot(
                            packageName = current.assetPath,
                            state = "paused",
                            updatedAt = Timestamps.formatNow(),
                            message = "paused by floating control",
                        ),
                    )
                    applyFlowEvent(ScriptFlow.Event.PAUSED, null)
                } else {
                    applyFlowEvent(ScriptFlow.Event.FAILED, "native runtime refused pause")
                }
            }

            ScriptFlow.Operation.RESUME -> {
                // An expired lease stops the session instead of resuming. A rejected configuration
                // makes configureRuntime publish FAILED and return false.
                if (checkHeartbeatTimeout(SystemClock.elapsedRealtime())) return
                if (!configureRuntime(context!!)) return
                val resumed = NativeBridge.resume()
                if (resumed) {
                    val current = LuaTestRunner.currentAppInfo()
                    LuaTestRunner.saveSnapshot(
                        LuaTestSnapshot(
                            packageName = current.assetPath,
                            state = "running",
                            updatedAt = Timestamps.formatNow(),
                            message = null,
                        ),
                    )
                    applyFlowEvent(ScriptFlow.Event.RESUMED, null)
                } else {
                    applyFlowEvent(ScriptFlow.Event.FAILED, "native runtime refused resume")
                }
            }

            ScriptFlow.Operation.STOP -> stopScript(null)
            // Passing the context makes the stop thread emit RESTARTING and RESTART_COMPLETED,
            // then call start again.
            ScriptFlow.Operation.RESTART -> stopScript(context!!)
            ScriptFlow.Operation.IGNORE -> {
                Logger.logInfoWithModule("lua", "Ignored $command in ${currentStatus().state}")
            }
        }
    }

    fun start(context: Context) {
        // Goes through handleCommand, so the flow or the fallback still decides whether START
        // launches.
        handleCommand(ScriptFlow.Command.START, context.applicationContext, false)
    }

    @Synchronized
    fun launchScript(context: Context, dropRunId: String?) {
        val applicationContext = context.applicationContext
        if (dropRunId != null) {
            val api = DeviceApiClient(context)
            val command = api.loadPendingCommand()
            // A missing command fails too, since a null dropRunId never equals the non-null one
            // passed in.
            if (
                command?.dropRunId != dropRunId ||
                command?.localStatus != "WAITING_DROP"
            ) {
                error("群控丢货会话已结束或被替换")
            }
        }
        // configureRuntime runs first, even when a start is already in progress. After it, a
        // running stop or a start already holding the flag blocks this launch.
        if (!configureRuntime(context) || stopping.get() || !starting.compareAndSet(false, true)) {
            if (dropRunId != null) {
                error("脚本配置或运行状态不允许启动本轮丢货")
            }
            return
        }
        // This generation is the start thread's token. The new latch stays closed until that
        // thread ends.
        val expectedGeneration = generation.incrementAndGet()
        val newStartLatch = CountDownLatch(1)
        startLatch = newStartLatch
        // runId also becomes the run session id sent with the start request and compared by
        // stopForSession.
        val runId = UUID.randomUUID().toString()
        val requestAtMillis = System.currentTimeMillis()
        val requestAtMonotonicMillis = SystemClock.elapsedRealtime()
        Logger.logInfoWithModule(
            "startup-timing",
            "script start accepted runId=$runId requestAtMs=$requestAtMillis",
        )
        try {
            NativeBridge.resume()
            FloatingController.closeScriptLog()
            applyFlowEvent(ScriptFlow.Event.START, null)
            LuaTestRunner.attach(applicationContext)
            val current = LuaTestRunner.currentAppInfo()
            LuaTestRunner.saveSnapshot(
                LuaTestSnapshot(
                    packageName = current.assetPath,
                    state = "running",
                    updatedAt = Timestamps.formatNow(),
                    message = null,
                ),
            )
            ServiceLauncher.startService(
                applicationContext,
                Intent(applicationContext, DalbeRaService::class.java),
            )
            // previousStopLatch is the latest stop's latch, so the thread waits up to 180 seconds
            // for that stop to finish before authorizing.
            Thread(
                StartTask(
                    context = applicationContext,
                    runId = runId,
                    expectedGeneration = expectedGeneration,
                    requestAtMonotonicMillis = requestAtMonotonicMillis,
                    dropRunId = dropRunId,
                    requestAtMillis = requestAtMillis,
                    scriptManager = this,
                    previousStopLatch = stopLatch,
                ),
                "freeman-floating-lua-start-$expectedGeneration",
            ).start()
        } catch (error: Throwable) {
            // Only failures before the thread starts land here. The thread will never run, so this
            // call must release the flag and the latch itself.
            starting.set(false)
            newStartLatch.countDown()
            applyFlowEvent(ScriptFlow.Event.FAILED, error.message)
            throw error
        }
    }

    @Synchronized
    fun stopForSession(sessionId: String, message: String) {
        // Acts only when the published runSessionId equals sessionId. The extra generation bump
        // cancels a start thread at its next check, even if stopScript returns early because a
        // stop is already running.
        if (state.get().runSessionId == sessionId) {
            generation.incrementAndGet()
            stopScript(null, message)
        }
    }

    /**
     * Only ConfigReadException is caught: it hides the floating bar, stops the service and
     * publishes FAILED. Any other exception propagates to the caller.
     */
    fun configureRuntime(context: Context): Boolean = try {
        Logger.configureLevel(context.applicationContext)
        true
    } catch (error: ConfigReadException) {
        FloatingController.hideFloatingBar()
        context.stopService(Intent(context, DalbeRaService::class.java))
        publishStatus(
            ScriptState.FAILED,
            "configuration rejected",
            error.message,
        )
        Logger.logError("lua", "脚本运行配置检查失败", error)
        false
    }

    /**
     * Returns true once the lease has expired, even when stopForSession finds a different session
     * id and stops nothing. Example: expiresAtMillis 1_205_000 and now 1_205_000 count as expired,
     * since only a now below the expiry returns false.
     */
    fun checkHeartbeatTimeout(nowElapsedMillis: Long): Boolean {
        val lease = heartbeat ?: return false
        if (nowElapsedMillis < lease.expiresAtMillis) return false
        // Clearing the lease first makes later calls return false until a new heartbeat is
        // recorded.
        heartbeat = null
        stopForSession(
            lease.sessionId,
            "授权服务器已连续 20 分钟未确认当前会话，正在停止脚本",
        )
        HeartbeatManager.updateStatus(
            statusMessage = "script stopped by heartbeat",
            transportDiagnostic =
                "授权服务器已连续 20 分钟未确认当前会话，正在停止脚本",
            reasonCode = "AUTH_LINK_LOST",
        )
        Logger.logWarnWithModule(
            "authorization",
            "授权服务器已连续 20 分钟未确认当前会话，正在停止脚本",
        )
        return true
    }

    /**
     * Returns at once if a stop already holds the flag, and onStopped is then never called for
     * this request. A non-null context means restart. A non-null message means an authorization
     * stop, which ends in AUTH_PAUSED. A non-null dropRunId makes the stop thread treat the run as
     * a default reset.
     */
    fun stopScript(context: Context?, message: String? = null, dropRunId: String? = null, onStopped: (() -> Unit)? = null) {
        if (!stopping.compareAndSet(false, true)) return
        val expectedGeneration = generation.incrementAndGet()
        // The stop thread waits on the captured start latch until the start thread has ended. The
        // new stopLatch is set before the thread starts, so any later launch waits for this stop.
        val previousStartLatch = startLatch
        stopLatch = CountDownLatch(1)
        if (message != null) {
            // Authorization stops bypass the flow and publish STOPPING directly.
            publishStatus(ScriptState.STOPPING, "authorization link lost", message)
        } else {
            applyFlowEvent(if (context == null) ScriptFlow.Event.STOPPING else ScriptFlow.Event.RESTARTING, null)
        }
        Thread(
            StopTask(
            dropRunId = dropRunId,
            context = context,
            expectedGeneration = expectedGeneration,
            message = message,
            previousStartLatch = previousStartLatch,
            scriptManager = this,
            onStopped = onStopped,
            ),
            "freeman-script-stop",
        ).start()
    }

    fun authorizeAndPrepare(
        context: Context,
        expectedGeneration: Int,
        runSessionId: String,
    ): ScriptStartPreparation {
        // Each publishIfCurrent also checks the generation, so a stop or newer launch between
        // steps aborts the preparation with CancellationException. Other failures propagate to
        // StartTask's outer catch.
        publishIfCurrent(expectedGeneration, ScriptState.RUNNING, "checking authorization", null)
        val identityStore = DeviceIdentityStore(context)
        val apiClient = DeviceApiClient(ServerSettings.getBaseUrl(context))
        // Registration yields the device id. The status query's key and flag are saved before the
        // flag is checked.
        val registration = DeviceCommandHandler(context, identityStore).register(apiClient)
        val startRequest = ScriptStartRequest(registration.deviceId, runSessionId)
        val response = apiClient.queryStatus(AuthStatusRequest(registration.deviceId))
        identityStore.saveAuthorization(response.licenseKey, true, response.authorized)
        // A blank translation falls back to a fixed message. Expiry in the raw or translated text
        // raises ScriptStateException, later shown as EXPIRED; anything else raises
        // IllegalStateException, shown as FAILED.
        if (!response.authorized) {
            val reason = ErrorMessages.translate(response.message)
                .ifBlank { "未授权，禁止启动脚本" }
            if (isExpiredMessage(response.message) || isExpiredMessage(reason)) {
                throw ScriptStateException(reason)
            }
            error(reason)
        }
        // Locking HotUpdateManager keeps two preparations from fetching the runtime at once. A
        // fetch runs only when no runtime environment is loaded and none is pending, and it must
        // leave one pending.
        synchronized(HotUpdateManager) {
            if (RuntimeLoader.loadedRuntime?.environment == null &&
                !RuntimeInstaller.hasPendingRuntime(context)
            ) {
                HotUpdateManager.ensureUpdate(
                    context,
                    apiClient,
                    registration.deviceId,
                    tag = "runtime-env",
                    onProgress = { progress -> UpdateProgressNotifier.showRuntimeProgress(context, progress) },
                )
                if (!RuntimeInstaller.hasPendingRuntime(context)) {
                    error("尚未发布匹配本设备的运行环境")
                }
            }
        }
        publishIfCurrent(expectedGeneration, ScriptState.RUNNING, "preparing script", "正在检查并下载加密脚本")
        // The script id comes from the saved entry, so loadScriptEntry's id check can throw here.
        val preparedScript = HotUpdateManager.checkEncryptedScript(
            context,
            apiClient,
            registration.deviceId,
            scriptId = ScriptEntries.loadScriptEntry(context).scriptId,
            onProgress = { progress -> UpdateProgressNotifier.showScriptProgress(context, progress) },
        )
        publishIfCurrent(
            expectedGeneration,
            ScriptState.RUNNING,
            "authorization ok",
            "remainingSeconds=${response.remainingSeconds}, quota=${response.quotaRemaining}/${response.quotaTotal}",
        )
        // The run session is built but not started; StartTask starts it and stops it in its
        // teardown.
        return ScriptStartPreparation(
            preparedScript = preparedScript,
            runSession = RunSessionTask(apiClient, startRequest, identityStore),
        )
    }

    fun reportPrepared(context: Context, expectedGeneration: Int) {
        // The four native results only go into the status message. A false from any of them does
        // not stop the start.
        val storageReady = NativeBridge.setStorageDir(SharedStorage.requirePaths(context).rootDir.absolutePath)
        val initialized = NativeBridge.initialize()
        val started = NativeBridge.start()
        val inputProvidersReady = HostPlatformBridge.warmupInputProviders()
        publishIfCurrent(
            expectedGeneration,
            ScriptState.RUNNING,
            "runtime prepared",
            "storageReady=$storageReady, initialized=$initialized, started=$started, inputReady=$inputProvidersReady",
        )
    }

    /**
     * Shares the object lock with handleCommand, launchScript and stopForSession, so none of those
     * runs between the generation check and the publish.
     */
    @Synchronized
    fun publishIfCurrent(
        expectedGeneration: Int,
        status: ScriptState,
        action: String,
        message: String?,
    ) {
        checkGeneration(expectedGeneration)
        publishStatus(status, action, message)
    }

    /**
     * Runs one launch on its own thread. It waits for the previous stop, authorizes and prepares,
     * then starts the heartbeat session. It then runs the script or the drop and tears down. In
     * every case it releases starting and the start latch at the end.
     */
    private class StartTask(
        private val context: Context,
        private val runId: String,
        private val expectedGeneration: Int,
        private val requestAtMonotonicMillis: Long,
        private val dropRunId: String?,
        private val requestAtMillis: Long,
        private val scriptManager: ScriptManager,
        private val previousStopLatch: CountDownLatch,
    ) : Runnable {
        override fun run() {
            try {
                // A stop or newer launch since launchScript makes this throw, and the outer catch
                // ends the thread silently.
                scriptManager.checkGeneration(expectedGeneration)
                scriptManager.lastRunId = runId
                scriptManager.publishIfCurrent(
                    expectedGeneration,
                    ScriptState.RUNNING,
                    "waiting previous stop",
                    runId,
                )
                // A timeout makes check throw IllegalStateException. The outer catch reports it as
                // FAILED, or, for a drop run, as a session stop.
                val previousStopped = previousStopLatch.await(180, TimeUnit.SECONDS)
                check(previousStopped) { "上一轮脚本释放超时，180 秒内未收到 stopped 事件，已取消本轮启动" }
                scriptManager.checkGeneration(expectedGeneration)
                val preparation = scriptManager.authorizeAndPrepare(context, expectedGeneration, runId)
                scriptManager.activePreparation = preparation
                var commandResult: String? = null
                // The drop command is checked again because the wait and authorization may have
                // let it change.
                if (dropRunId != null) {
                    val command = DeviceApiClient(context).loadPendingCommand()
                    check(
                        command?.dropRunId == dropRunId &&
                            command?.localStatus == "WAITING_DROP",
                    ) { "群控丢货会话已结束或被替换" }
                }
                // The heartbeat runs on this single thread; shutdownNow in the finally interrupts
                // it.
                val executor = Executors.newSingleThreadExecutor { runnable ->
                    Thread(runnable, "freeman-session-heartbeat")
                }
                var task: RunSessionTask? = null
                try {
                    scriptManager.checkGeneration(expectedGeneration)
                    scriptManager.publishIfCurrent(
                        expectedGeneration,
                        ScriptState.RUNNING,
                        "heartbeat starting",
                        null,
                    )
                    task = preparation.runSession
                    // The first heartbeat's lease and command result are recorded before the
                    // session is handed to the executor.
                    val started = task.start()
                    recordHeartbeat(started.heartbeat, SystemClock.elapsedRealtime())
                    commandResult = started.commandResult
                    DeviceCommandResultHandler.handle(started.heartbeat, context)
                    val heartbeatRunner = task
                    executor.submit(heartbeatRunner)
                    scriptManager.checkGeneration(expectedGeneration)
                    // Native storage, init and start run only after the first heartbeat has been
                    // recorded.
                    scriptManager.reportPrepared(context, expectedGeneration)
                    scriptManager.checkGeneration(expectedGeneration)
                    if (dropRunId != null) {
                        // The callback throws once a rollback action other than NONE is reported,
                        // so a stop during the async work surfaces as LuaScriptStoppedException.
                        LuaBridgeCompat.dropAndWait(
                            100_000,
                            "cpp",
                            null,
                            expectedGeneration.toLong(),
                        ) { action ->
                            if (action != LuaBridgeCompat.RollbackAction.NONE) {
                                throw LuaScriptStoppedException("script stopped during group async work")
                            }
                        }
                        // Only a drop that finished without throwing reports SUCCEEDED for the
                        // drop run.
                        DeviceApiClient(context).commandResult(
                            PollCommandResultRequest(
                                heartbeatRunner.deviceId(),
                                dropRunId,
                                "SUCCEEDED",
                            ),
                        )
                    } else {
                        StartupHookRunner.runStartupHookAndScript(
                            AppContextHolder.getOrNull(),
                            preparation.preparedScript,
                            "main",
                            expectedGeneration.toLong(),
                        ) { action ->
                            if (action != LuaBridgeCompat.RollbackAction.NONE) {
                                throw LuaScriptStoppedException("script stopped during async work")
                            }
                        }
                    }
                    scriptManager.checkGeneration(expectedGeneration)
                    if (dropRunId != null) {
                        commandResult = "ignored_while_dropping"
                        // Stopping with dropRunId counts as a default reset, so no restart
                        // follows. Its generation bump also keeps this thread's finally blocks
                        // from publishing IDLE.
                        scriptManager.stopScript(context, dropRunId = dropRunId)
                        return
                    }
                    scriptManager.publishIfCurrent(
                        expectedGeneration,
                        ScriptState.RUNNING,
                        "started",
                        buildScriptStartedMessage(runId, commandResult),
                    )
                } catch (error: AuthLinkLostException) {
                    Logger.logWarnWithModule("authorization", "Startup paused: ${error.message}")
                    // An AuthLinkLostException during startup leaves the status AUTH_PAUSED.
                    scriptManager.publishStatus(ScriptState.AUTH_PAUSED, "authorization paused", error.message)
                } catch (error: AuthStoppedException) {
                    Logger.logWarnWithModule("authorization", "Startup stopped: ${error.message}")
                    // Drop runs rethrow to the outer catch, which stops the session instead of
                    // publishing EXPIRED.
                    if (dropRunId != null) throw error
                    scriptManager.applyFlowEvent(ScriptFlow.Event.EXPIRED, error.message)
                } catch (e: DeviceApiException) {
                    // For drop runs the server is told the run FAILED with
                    // RUNTIME_RESTORE_UNCERTAIN. If that report fails, check replaces the original
                    // exception with IllegalStateException; otherwise the original is rethrown.
                    // Both reach the outer catch.
                    if (dropRunId != null) {
                        // The lambda below sees the property through its own receiver, so it gets
                        // the checked id as a local.
                        val dropRunId: String = dropRunId
                        val restored = runCatching {
                            DeviceApiClient(context).commandResult(
                                PollCommandResultRequest(
                                    DeviceApiClient(context).loadPendingCommand()?.deviceId ?: error("device missing"),
                                    dropRunId,
                                    "FAILED",
                                    failureCode = "RUNTIME_RESTORE_UNCERTAIN",
                                    failureMessage = e.serverMessage ?: e.message,
                                ),
                            )
                        }
                        check(restored.isSuccess) { "群控丢货异步恢复失败后服务器状态未确认" }
                        throw e
                    }
                    commandResult = "failed"
                    Logger.logErrorWithModule("device-api", "Startup failed", e)
                    scriptManager.applyFlowEvent(ScriptFlow.Event.FAILED, e.message)
                } catch (cancelled: CancellationException) {
                    // A newer generation ends the start quietly; the finally still tears
                    // everything down.
                    commandResult = "cancelled"
                } catch (error: LuaScriptStoppedException) {
                    // For a normal run this confirms a stop and is only logged.
                    if (dropRunId != null) throw error
                    Logger.logWarnWithModule("lua", "脚本停止确认：${error.message}")
                } catch (error: Throwable) {
                    if (dropRunId != null) throw error
                    commandResult = "failed"
                    val userMessage = error.toUserMessage()
                    Logger.logErrorWithModule("lua", "Startup failed", error)
                    scriptManager.applyFlowEvent(ScriptFlow.Event.FAILED, userMessage)
                } finally {
                    // Teardown runs on every path: interrupt the heartbeat thread, stop the
                    // session, call closeGcConfigJni, close the script log, and log timing and
                    // memory.
                    executor.shutdownNow()
                    val session = task
                    if (session != null) {
                        runCatching { session.stop() }
                            .onFailure { Logger.logErrorWithModule("device-api", "Session stop failed", it) }
                    }
                    runCatching {
                        AndroidOpenCvBridge().use { openCvBridge ->
                            LuaScriptEngine(androidOpenCvBridge = openCvBridge).closeGcConfigJni()
                        }
                    }.onFailure { error ->
                        Logger.logErrorWithModule("lua", "清理 gc.configjni 状态锁失败", error)
                    }
                    FloatingController.closeScriptLog()
                    Logger.logInfoWithModule(
                        "startup-trace",
                        "runtime closed reason=startup_finish ${startupLogFields(
                            runId = runId,
                            requestAtMonotonicMillis = requestAtMonotonicMillis,
                            requestAtMillis = requestAtMillis,
                        )} ${formatMemorySummary(context)} ${formatProcessMemory()}",
                    )
                    // With the lease cleared, checkHeartbeatTimeout returns false until another
                    // run records a heartbeat.
                    scriptManager.heartbeat = null
                    // Only the still-current generation resets to IDLE, and never over a paused
                    // state or STOPPED. A newer start or stop therefore keeps the status it
                    // published.
                    if (scriptManager.generation.get() == expectedGeneration) {
                        if (!scriptManager.state.get().state.isPausedState && scriptManager.state.get().state != ScriptState.STOPPED) {
                            scriptManager.publishStatus(ScriptState.IDLE, "waiting", null)
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
            } catch (e: ScriptStateException) {
                // ScriptStateException comes from an expired authorization in authorizeAndPrepare.
                scriptManager.applyFlowEvent(ScriptFlow.Event.EXPIRED, e.message)
            } catch (e: Throwable) {
                if (dropRunId != null) {
                    // stopForSession acts only if the published runSessionId equals this runId.
                    scriptManager.stopForSession(runId, e.message ?: "本轮脚本资源释放失败")
                    return
                }
                Logger.logErrorWithModule("script", "脚本启动检查失败", e)
                val userMessage = e.toUserMessage()
                scriptManager.applyFlowEvent(ScriptFlow.Event.FAILED, userMessage)
            } finally {
                // Every start thread releases its latch as it ends, also one that ended before the
                // run (refused, cancelled); `starting`, cleared after it, keeps a newer start from
                // replacing the latch first.
                scriptManager.startLatch?.countDown()
                scriptManager.starting.set(false)
                if (scriptManager.generation.get() == expectedGeneration) {
                    // Repeats the IDLE reset for paths that never reached the inner try.
                    if (!scriptManager.state.get().state.isPausedState && scriptManager.state.get().state != ScriptState.STOPPED) {
                        scriptManager.publishStatus(ScriptState.IDLE, "waiting", null)
                    }
                }
            }
        }

        /**
         * Example: effectiveTimeoutSeconds 1200 at elapsed time 5_000 ms gives expiresAtMillis
         * 1_205_000. checkHeartbeatTimeout compares against that elapsed-realtime value.
         */
        private fun recordHeartbeat(response: HeartbeatResponse, nowElapsedMillis: Long) {
            val timeoutMillis = response.effectiveTimeoutSeconds * 1000L
            scriptManager.heartbeat = SessionLease(
                sessionId = response.sessionId,
                expiresAtMillis = nowElapsedMillis + timeoutMillis,
            )
            HeartbeatManager.updateStatus(
                statusMessage = "heartbeat ${response.status}: ${response.message}",
                timeoutSeconds = response.effectiveTimeoutSeconds,
                transportDiagnostic = "心跳最近更新: ${Timestamps.formatNow()}",
            )
        }
    }

    /**
     * Runs one stop on its own thread. It asks the native engine to stop, then waits for the
     * previous start thread and the stopped event. It reports the stop to the heartbeat status,
     * then publishes the final state. For a restart it starts again.
     */
    private class StopTask(
        dropRunId: String?,
        private val context: Context?,
        private val expectedGeneration: Int,
        private val message: String?,
        private val previousStartLatch: CountDownLatch?,
        private val scriptManager: ScriptManager,
        private val onStopped: (() -> Unit)? = null,
    ) : Runnable {
        /**
         * Set whenever a dropRunId was passed. It picks the reset message and codes, skips the
         * speed diagnostic and blocks the restart.
         */
        private val resetToDefault = dropRunId != null

        override fun run() {
            var stopMessage = "execution completed"
            var restart = false
            try {
                stopMessage = message
                    ?: if (resetToDefault) "restarting with default script" else "script stopped"
                // Milliseconds on the elapsed-realtime clock, so the measured wait ignores
                // wall-clock changes.
                val waitStartedAtMillis = SystemClock.elapsedRealtimeNanos() / 1_000_000
                NativeBridge.resume()
                // Asks the engine to end the running script; its stopped event confirms it below.
                NativeBridge.stopGuarded()
                // Waits up to 180 seconds for the start latch captured by stopScript; a null latch
                // goes straight to the event wait. On a timeout it still waits for the stopped
                // event, logs an error, and throws unless that event arrived.
                val releasedPayload = if (previousStartLatch?.await(180, TimeUnit.SECONDS) == false) {
                    val stopResult = waitForNativeEvent("stopped", accept = { true })
                    Logger.logErrorWithModule("lua", "脚本停止超时：180 秒内未收到停止确认，已收到 ${stopResult.event}")
                    check(stopResult.event == "stopped") { "脚本停止确认失败：本体未确认释放" }
                    stopResult
                } else {
                    waitForNativeEvent("stopped", accept = { true })
                }
                val stopStateLostAtMillis = SystemClock.elapsedRealtimeNanos() / 1_000_000
                val stopStateLossPayload = buildString {
                    append("脚本停止状态失效：状态锁直到 ")
                    append(stopStateLostAtMillis)
                    append(" 才失效，等待 ")
                    append(stopStateLostAtMillis - waitStartedAtMillis)
                    append(" 毫秒。")
                    append("native event：")
                    append(releasedPayload.receivedAtMillis)
                    append("，payload：")
                    append(releasedPayload.size)
                }
                // Example: a wait from 10_000 ms to 200_500 ms lasts 190_500 ms. That is at least
                // 180_000, so the message is logged as an error.
                if (stopStateLostAtMillis - waitStartedAtMillis >= 180000L) {
                    Logger.logErrorWithModule("lua", stopStateLossPayload)
                } else {
                    Logger.logInfoWithModule("lua", stopStateLossPayload)
                }
                HeartbeatManager.updateStatus(
                    statusMessage = if (resetToDefault) {
                        HeartbeatStopReason.RESTARTING_DEFAULT_SCRIPT
                    } else {
                        HeartbeatStopReason.SCRIPT_STOPPED
                    },
                    transportDiagnostic = stopMessage,
                    reasonCode = if (resetToDefault) {
                        HeartbeatStopReason.CODE_RESTARTING
                    } else {
                        HeartbeatStopReason.CODE_SCRIPT_STOPPED
                    },
                )
                // A superseded stop throws CancellationException here and skips the final state,
                // leaving the newer generation's status in place.
                scriptManager.checkGeneration(expectedGeneration)
                // Authorization stops end in AUTH_PAUSED and return with restart still false.
                if (message != null) {
                    scriptManager.publishStatus(ScriptState.AUTH_PAUSED, "authorization paused", message)
                    return
                }
                if (!resetToDefault && SpeedStateStore.prepareSpeedStopLog()) {
                    SpeedStateStore.logSpeedStopDiagnostic(
                        "脚本停止后速度诊断：factor=${SpeedStateStore.getSpeedFactor()}, " +
                            "shell->native=${NativeBridge.setSpeedFactor(SpeedStateStore.getSpeedFactor())}",
                    )
                }
                HeartbeatManager.clearStoredSessionId(resetToDefault || stopMessage != "execution completed")
                // Without a context the stop ends as STOPPED; with one it ends as
                // RESTART_COMPLETED.
                scriptManager.applyFlowEvent(
                    if (context == null) {
                        ScriptFlow.Event.STOPPED
                    } else {
                        ScriptFlow.Event.RESTART_COMPLETED
                    },
                    null,
                )
                // restart is set last, so any failure above leaves it false and no restart
                // follows.
                restart = context != null && !resetToDefault
            } catch (cancelled: CancellationException) {
            } catch (e: Throwable) {
                Logger.logErrorWithModule("lua-orchestration", "脚本停止或重启编排失败", e)
                scriptManager.applyFlowEvent(ScriptFlow.Event.FAILED, e.message ?: e::class.java.name)
            } finally {
                // Released before stopping is cleared. The latch is this stop's own, because
                // stopScript replaces it only after winning the stopping flag.
                scriptManager.stopLatch.countDown()
                // Only the stop whose generation is still current calls onStopped. A superseded
                // stop clears context files and logs, and `stopping` too: stopScript starts no
                // other stop while the flag is set, so this stop still owns it.
                if (scriptManager.generation.get() == expectedGeneration) {
                    Logger.clearScriptContextFiles(context)
                    Logger.logInfoWithModule("lua", createLifecycleDebugMessage(stopMessage))
                    // Script log files are cleared only for a non-reset restart or an
                    // authorization stop.
                    if ((context != null && !resetToDefault) || message != null) {
                        Logger.clearScriptLogFiles()
                    }
                    scriptManager.stopping.set(false)
                    onStopped?.invoke()
                    // A restart's completed stop starts the script again.
                    if (restart) scriptManager.start(context!!)
                } else {
                    Logger.clearScriptContextFiles(context)
                    Logger.logInfoWithModule("lua", createLifecycleDebugMessage(stopMessage))
                    scriptManager.stopping.set(false)
                }
            }
        }
    }
}
