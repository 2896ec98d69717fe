/*
 * Downloads, verifies and activates hot-update component packages, and reports each step to the
 * server. A check asks DeviceApiClient for an offer, and downloadAndStage passes it to
 * HotUpdateStore to be staged. Later, activateBeforeStart switches staged packages on just before
 * a script starts, and rollbackAfterFailure undoes the script package if that start fails.
 * Device-task offers report progress events built by buildEvent; bootstrap offers carry no task id
 * and report nothing. Results that could not be sent stay as report files, and
 * reportPendingResults resends them at the next check. The running, activeFlag and activeComponent
 * atomics carry activation state between calls, and the @Synchronized check methods lock this
 * object so they never overlap one another.
 */
package app.update

import R.FloatingController
import app.device.DeviceApiClient
import app.device.DeviceIdentityStore
import app.device.ServerSettings
import app.script.ReportCallback
import android.content.Context
import android.os.Build
import android.os.SystemClock
import diagnostics.Logger
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

object HotUpdateManager {
    val initialized = AtomicBoolean(false)
    /**
     * Re-entry guard for activateBeforeStart: it is set by compareAndSet and cleared in that
     * method's finally block.
     */
    val running = AtomicBoolean(false)
    /**
     * True only when the latest activation included the package of the script being started; every
     * activation resets it to false first.
     */
    val activeFlag = AtomicBoolean(false)
    /**
     * Component id of the script package that was last activated. rollbackAfterFailure takes it
     * with getAndSet(null), so only one rollback can act per activation.
     */
    val activeComponent = AtomicReference<String?>(null)

    /**
     * Needs a device task. A public or bootstrap offer has a null taskId and throws
     * IllegalArgumentException here, so callers check taskId or deviceId first. The action gets a
     * prefix, for example "staged" becomes eventType "android-v1-staged".
     */
    fun buildEvent(
        offer: UpdateOffer,
        action: String,
        status: String,
        progress: Int,
        message: String,
    ): UpdateEvent {
        val taskId = offer.taskId
            ?: throw IllegalArgumentException("公开更新没有设备任务")
        val eventType = "android-v1-" + action
        return UpdateEvent(taskId, eventType, status, progress, message)
    }

    /**
     * Returns false when another activation is already running or when an unexpected error occurs.
     * A HotUpdateActivationException is passed on to the caller unchanged.
     */
    fun activateBeforeStart(
        context: Context,
        scriptId: String,
        runId: String,
        requestedAtMs: Long,
    ): Boolean {
        // A second concurrent caller gets false and leaves the shared state alone.
        if (!running.compareAndSet(false, true)) {
            return false
        }
        // Cleared before activating, so a component from an earlier start can never be rolled back
        // by this run's failure.
        activeFlag.set(false)
        activeComponent.set(null)
        try {
            val offers = HotUpdateStore.activatePending(context.applicationContext, scriptId)
            // The floating UI package takes effect at once: its appearance is reloaded and the UI
            // is refreshed if one is showing.
            val floatingOffer = offers.firstOrNull { it.componentId == "floating-ui" }
            if (floatingOffer != null) {
                try {
                    val applicationContext = context.applicationContext
                    FloatingController.appearance = FloatingController.loadAppearance(applicationContext)
                    FloatingController.getFloatingUi()?.refreshAppearance(applicationContext)
                } catch (error: Throwable) {
                    // The activation is marked failed for this component before the error is
                    // rethrown. Unless the error is a HotUpdateActivationException, the outer
                    // catch logs it and returns false.
                    HotUpdateStore.failActivation(
                        context,
                        floatingOffer.componentId,
                        "floating UI activation failed: ${error.message}",
                    )
                    throw error
                }
            }
            // Nothing was activated. A staged freeman-engine package is only logged here, because
            // this path does not switch it on.
            if (offers.isEmpty()) {
                if (HotUpdateStore.componentFile(context.applicationContext, "freeman-engine", "pending.json").exists()) {
                    Logger.logInfo("Native engine update is staged and will activate after APP process restart")
                }
                return true
            }
            val scriptComponent = HotUpdateStore.scriptComponentId(scriptId)
            // 主脚本兼容旧的 lua-main 组件名
            val scriptOffer =
                offers.firstOrNull {
                    it.componentId == scriptComponent || (scriptId == "main" && it.componentId == "lua-main")
                }
            // Only the script's own package is tracked for rollback; other activated components,
            // such as floating-ui, are not.
            activeFlag.set(scriptOffer != null)
            activeComponent.set(scriptOffer?.componentId)
            if (scriptOffer != null) {
                val writtenAtMs = HotUpdateStore.getPackageWrittenAt(context, scriptOffer)
                val now = System.currentTimeMillis()
                // Worked example: written at 1000, requested at 1500, now 2000 gives
                // packageWaitMs=500. Written at 1800 and requested at 1500 gives
                // startToPackageWriteMs=300. A null write time or a timestamp later than now gives
                // unavailable.
                val timing =
                    if (writtenAtMs != null && writtenAtMs <= now && requestedAtMs <= now) {
                        if (writtenAtMs <= requestedAtMs) {
                            "packageWaitMs=${requestedAtMs - writtenAtMs}"
                        } else {
                            "startToPackageWriteMs=${writtenAtMs - requestedAtMs}"
                        }
                    } else {
                        "packageWaitMs=unavailable"
                    }
                Logger.logInfoWithModule(
                    "startup-timing",
                    "script package activated runId=$runId component=${scriptOffer.componentId} version=" +
                        "${scriptOffer.version} writtenAtMs=$writtenAtMs requestAtMs=$requestedAtMs $timing",
                )
                // Observation runs on its own thread so that the script start does not wait for
                // it.
                Thread(
                    { HotUpdateStore.observeActivation(context, scriptOffer) },
                    "app-hot-update-observation",
                ).start()
            }
            for (offer in offers) {
                // ACTIVATED is sent for every offer. Because && short-circuits, health-ok is sent
                // only when the component has no deferred health check and the ACTIVATED report
                // succeeded. The ACTIVATION record is cleared only when both reports went out;
                // otherwise it stays in place for reportPendingResults.
                val activated = reportEvent(context, offer, "activated", "ACTIVATED", 90, "package pointer activated")
                if (!HotUpdateStore.hasDeferredHealthCheck(offer.componentId) && activated &&
                    reportEvent(
                        context,
                        offer,
                        "health-ok",
                        "SUCCEEDED",
                        100,
                        "component package decrypted and health entry verified",
                    )
                ) {
                    HotUpdateStore.clearConfirmed(context, offer, ReportKind.ACTIVATION)
                }
                Logger.logInfo("Hot update activated before script start: ${offer.componentId} ${offer.version}")
            }
            return true
        } catch (error: HotUpdateActivationException) {
            throw error
        } catch (error: Throwable) {
            Logger.logErrorWithCause("Hot update activation failed", error)
            return false
        } finally {
            // Releases the guard on every exit path, including a rethrow.
            running.set(false)
        }
    }

    /**
     * Stages one offer in this order: download, verify, stage, then mark as waiting for the
     * activation mode. Progress goes 10 downloading, 35 downloaded, 45 verifying, 60 verified, 75
     * staged, 80 waiting. Failures inside the wrapped steps are reported as package-failed and
     * rethrown.
     */
    fun downloadAndStage(
        context: Context,
        apiClient: DeviceApiClient,
        deviceId: String?,
        offer: UpdateOffer,
        onProgress: (Int, String) -> Unit,
    ) {
        val mode = offer.activationMode
        val taskId = offer.taskId
        // 设备任务必须带设备 ID，启动包则两者都没有
        check((deviceId == null) == (taskId == null)) {
            "更新包与任务来源不符"
        }
        // The temporary file path comes from the task id, for example taskId "t42" gives
        // hot_update/downloads/t42.bin.tmp. Bootstrap offers use bootstrap.bin.tmp.
        val file = File(context.filesDir, "hot_update/downloads/${taskId ?: "bootstrap"}.bin.tmp")
        val componentId = offer.componentId
        val label = if (componentId == "runtime-env") "运行环境" else componentId
        try {
            // When the package is already staged, download and verification are skipped. The
            // verified, staged and waiting events are still sent, so the server sees the full
            // sequence.
            val alreadyStaged =
                runAndReportFailure(deviceId, apiClient, offer) {
                    HotUpdateStore.isAlreadyStaged(context, offer)
                }
            val version = offer.version
            if (!alreadyStaged) {
                onProgress(10, "正在下载 $label $version")
                reportStatus(deviceId, apiClient, offer, "downloading", "DOWNLOADING", 10)
                val downloadStart = SystemClock.elapsedRealtime()
                runAndReportFailure(deviceId, apiClient, offer) {
                    apiClient.downloadPackage(deviceId, offer, file) { percent ->
                        onProgress(percent, "正在下载 $label")
                    }
                }
                val downloadMs = SystemClock.elapsedRealtime() - downloadStart
                reportStatus(deviceId, apiClient, offer, "downloaded", "DOWNLOADED", 35)
                reportStatus(deviceId, apiClient, offer, "verifying", "VERIFYING", 45)
                onProgress(45, "正在校验 $label")
                val verifyStart = SystemClock.elapsedRealtime()
                runAndReportFailure(deviceId, apiClient, offer) {
                    HotUpdateStore.verifyAndStage(context, offer, file)
                }
                val verifyMs = SystemClock.elapsedRealtime() - verifyStart
                Logger.logInfoWithModule(
                    "startup-timing",
                    "package download processed component=$componentId version=$version " +
                        "downloadMs=$downloadMs verifyAndStageMs=$verifyMs",
                )
            }
            // These report calls are not wrapped in runAndReportFailure, so a failed request
            // propagates without a package-failed event.
            reportStatus(deviceId, apiClient, offer, "verified", "VERIFIED", 60)
            reportStatus(deviceId, apiClient, offer, "staged", "STAGED", 75)
            onProgress(80, "$label 已就绪")
            val waitingMessage = "waiting for $mode"
            if (deviceId != null) {
                apiClient.reportUpdateTaskEvent(
                    deviceId,
                    buildEvent(offer, "waiting", "WAITING_CHECKPOINT", 80, waitingMessage),
                )
            }
            // Only device tasks are marked as staged; bootstrap offers are left unmarked.
            if (taskId != null) {
                HotUpdateStore.markStaged(context, offer)
            }
            Logger.logInfo("Hot update staged: $componentId $version, mode=$mode")
        } finally {
            // The temporary download is removed whether staging succeeded or threw.
            file.delete()
        }
    }

    /**
     * Runs block and, on an Exception, sends a package-failed event for device tasks before
     * rethrowing the original error. If that report itself fails, its error is attached as
     * suppressed rather than hiding the first error. Errors that are not Exceptions pass through
     * without a report.
     */
    fun <T> runAndReportFailure(
        deviceId: String?,
        apiClient: DeviceApiClient,
        offer: UpdateOffer,
        block: () -> T,
    ): T {
        try {
            return block()
        } catch (error: Exception) {
            try {
                val message = "${error.javaClass.simpleName}: ${error.message}"
                if (deviceId != null) {
                    apiClient.reportUpdateTaskEvent(
                        deviceId,
                        buildEvent(offer, "package-failed", "FAILED", 0, message),
                    )
                }
            } catch (reportError: Exception) {
                error.addSuppressed(reportError)
            }
            throw error
        }
    }

    /**
     * Sends an event with an empty message. It does nothing when deviceId is null, and request
     * failures propagate to the caller.
     */
    fun reportStatus(
        deviceId: String?,
        apiClient: DeviceApiClient,
        offer: UpdateOffer,
        action: String,
        status: String,
        progress: Int,
    ) {
        if (deviceId != null) {
            apiClient.reportUpdateTaskEvent(deviceId, buildEvent(offer, action, status, progress, ""))
        }
    }

    /**
     * Returns true only when the event was actually delivered. It returns false for offers without
     * a task, for an unregistered device, or when the request fails, which is logged as deferred.
     * Callers use the result to decide whether to clear the stored report. It builds its own
     * client from ServerSettings, so it needs no caller-supplied client.
     */
    fun reportEvent(
        context: Context,
        offer: UpdateOffer,
        action: String,
        status: String,
        progress: Int,
        message: String,
    ): Boolean {
        if (offer.taskId == null) return false
        val identityStore = DeviceIdentityStore(context)
        if (!identityStore.isRegistered()) return false
        return runCatching {
            DeviceApiClient(ServerSettings.getBaseUrl(context))
                .reportUpdateTaskEvent(
                    identityStore.getDeviceId(),
                    buildEvent(offer, action, status, progress, message),
                )
        }.onFailure { error ->
            Logger.logWarn("Hot update event report deferred: ${error.message}")
        }.isSuccess
    }

    /**
     * Resends stored results in two passes, failure reports first and then activation reports. It
     * holds the HotUpdateStore monitor only while reading the files, and makes the network
     * requests after releasing it.
     */
    fun reportPendingResults(
        context: Context,
        apiClient: DeviceApiClient,
        deviceId: String,
    ) {
        val failures =
            synchronized(HotUpdateStore) {
                // A missing components directory makes listFiles return null; orEmpty turns that
                // into an empty list.
                File(context.filesDir, "hot_update/components").listFiles().orEmpty().mapNotNull { directory ->
                    val reportFile = File(directory, "failure-report.json")
                    if (!reportFile.exists()) return@mapNotNull null
                    val json = JSONObject(reportFile.readText(Charsets.UTF_8))
                    Triple(
                        HotUpdateStore.parseOffer(json),
                        json.optString("failureStatus", "FAILED"),
                        json.optString("failureMessage", "component activation failed"),
                    )
                }
            }
        failures.forEach { (offer, failureStatus, failureMessage) ->
            val activationFailureReported =
                runCatching {
                    apiClient.reportUpdateTaskEvent(
                        deviceId,
                        buildEvent(offer, "activation-failed", failureStatus, 100, failureMessage),
                    )
                }.onFailure { error ->
                    Logger.logWarn("Cannot report activation failure for task ${offer.taskId}: ${error.message}")
                }.isSuccess
            // A report that could not be sent is left uncleared, so the next check tries it again.
            if (activationFailureReported) HotUpdateStore.clearConfirmed(context, offer, ReportKind.FAILURE)
        }

        val reports =
            synchronized(HotUpdateStore) {
                File(context.filesDir, "hot_update/components").listFiles().orEmpty().mapNotNull { directory ->
                    val reportFile = File(directory, "activation-report.json")
                    if (!reportFile.exists()) return@mapNotNull null
                    val json = JSONObject(reportFile.readText(Charsets.UTF_8))
                    // Reports without a task id are skipped, since buildEvent would reject them.
                    if (HotUpdateStore.parseTaskId(json) == null) return@mapNotNull null
                    HotUpdateStore.parseOffer(json) to json.optBoolean("healthPassed", false)
                }
            }
        reports.forEach { (offer, healthPassed) ->
            val reported =
                runCatching {
                    // reported equals healthPassed. For example, a report with healthPassed false
                    // sends ACTIVATED on each call and is never cleared here.
                    apiClient.reportUpdateTaskEvent(deviceId, buildEvent(offer, "activated", "ACTIVATED", 90, ""))
                    if (healthPassed) {
                        apiClient.reportUpdateTaskEvent(
                            deviceId,
                            buildEvent(offer, "health-ok", "SUCCEEDED", 100, ""),
                        )
                    }
                    healthPassed
                }.onFailure { error ->
                    Logger.logWarn("Cannot report activation for task ${offer.taskId}: ${error.message}")
                }.getOrDefault(false)
            if (reported) {
                HotUpdateStore.clearConfirmed(context, offer, ReportKind.ACTIVATION)
            }
        }
    }

    /**
     * Returns false when no script package was activated since the last start or rollback. The
     * activation report is read before failActivation so the offer is known for the failure event.
     * The status sent is ROLLED_BACK when failActivation returned true, and FAILED otherwise.
     */
    fun rollbackAfterFailure(
        context: Context,
        reason: String,
    ): Boolean {
        val componentId = activeComponent.getAndSet(null) ?: return false
        val offer = HotUpdateStore.readActivationReport(context.applicationContext, componentId)
        val rolledBack = runCatching { HotUpdateStore.failActivation(context.applicationContext, componentId, reason) }
            .onFailure { error ->
                Logger.logErrorWithCause("Hot update rollback failed", error)
            }.getOrDefault(false)
        if (offer != null && reportEvent(
                context,
                offer,
                "activation-failed",
                if (rolledBack) "ROLLED_BACK" else "FAILED",
                100,
                reason,
            )
        ) {
            HotUpdateStore.clearConfirmed(context, offer, ReportKind.FAILURE)
        }
        if (rolledBack) {
            Logger.logWarn("Hot update rolled back after script start failure: $reason")
        }
        return rolledBack
    }

    /**
     * Resends pending results first, then asks the server for an offer for componentId, giving it
     * the SDK level, primary ABI, installed versions, quarantined components and public key. A
     * null offer means nothing to do. Otherwise the offer is staged and returned; activation
     * happens later in activateBeforeStart.
     */
    @Synchronized
    fun ensureUpdate(
        context: Context,
        apiClient: DeviceApiClient,
        deviceId: String,
        componentId: String,
        onProgress: (Int, String) -> Unit,
    ): UpdateOffer? {
        reportPendingResults(context, apiClient, deviceId)
        val sdkInt = Build.VERSION.SDK_INT
        val primaryAbi = Build.SUPPORTED_ABIS.first()
        val componentVersions = HotUpdateStore.getComponentVersions(context)
        val quarantinedComponents = HotUpdateStore.listQuarantined(context)
        val publicKey = RuntimeLoader.getPublicKeyBase64()
        val offer =
            apiClient.checkForUpdates(
                deviceId,
                sdkInt,
                primaryAbi,
                componentVersions,
                quarantinedComponents,
                publicKey,
                componentId,
            ) ?: return null
        downloadAndStage(context, apiClient, deviceId, offer, onProgress)
        return offer
    }

    /**
     * Checks launch packages without a device identity, so every offer is a bootstrap offer and no
     * events are reported. runtime-env is always checked; the script component is added only when
     * a loaded runtime has an environment. A failed component does not stop the others from being
     * checked.
     */
    @Synchronized
    fun checkLaunchPackages(
        context: Context,
        scriptId: String,
        callback: ReportCallback,
    ) {
        val applicationContext = context.applicationContext
        val baseUrl = ServerSettings.getBaseUrl(applicationContext)
        val deviceApiClient = DeviceApiClient(baseUrl)
        val publicKey = RuntimeLoader.getPublicKeyBase64()
        val componentIds =
            buildList {
                add("runtime-env")
                if (
                    RuntimeLoader
                        .loadedRuntime
                        ?.environment != null
                ) {
                    add(HotUpdateStore.scriptComponentId(scriptId))
                }
            }

        val failures = mutableListOf<String>()
        var primaryFailure: Exception? = null
        componentIds.forEachIndexed { index, componentId ->
            val isRuntime = componentId == "runtime-env"
            val label = if (isRuntime) "运行环境" else "脚本 $scriptId"
            val failure =
                try {
                    // The start percentage is index * 100 / size. With two components, runtime-env
                    // starts at 0 and the script starts at 50.
                    callback.invoke(index * 100 / componentIds.size, "正在检查$label")
                    val beforeVersionCode = HotUpdateStore.getInstalledVersionCode(applicationContext, componentId)
                    val sdkInt = Build.VERSION.SDK_INT
                    val primaryAbi = Build.SUPPORTED_ABIS.first()
                    val quarantinedComponents = HotUpdateStore.listQuarantined(applicationContext)
                    deviceApiClient
                        .checkBootstrapUpdate(
                            componentId,
                            beforeVersionCode,
                            sdkInt,
                            primaryAbi,
                            quarantinedComponents,
                            publicKey,
                        )?.let { offer ->
                            downloadAndStage(
                                applicationContext,
                                deviceApiClient,
                                null,
                                offer,
                                PercentReporter(callback, index, componentIds),
                            )
                        }
                    // The runtime counts as available if it is loaded, current or pending. A
                    // script counts only if it is installed.
                    val available =
                        if (isRuntime) {
                            RuntimeLoader.loadedRuntime?.environment != null ||
                                HotUpdateStore.hasCurrentRuntime(applicationContext) ||
                                HotUpdateStore.hasPendingRuntime(applicationContext)
                        } else {
                            HotUpdateStore.hasScriptInstalled(applicationContext, scriptId)
                        }
                    check(available) {
                        "尚未发布匹配本机的可用包"
                    }
                    null
                } catch (error: Exception) {
                    // A null result means this component passed, and the loop moves on to the next
                    // one.
                    error
                } ?: return@forEachIndexed
            val message = failure.message ?: failure.javaClass.simpleName
            failures += "$label：$message"
            // 首个失败作为主异常，后续失败附加为 suppressed
            primaryFailure = primaryFailure?.also { it.addSuppressed(failure) } ?: failure
        }

        // All failure messages are joined one per line, and the first failure, carrying the later
        // ones as suppressed, becomes the cause. On failure, the final 100 progress is not sent.
        primaryFailure?.let { throw IllegalStateException(failures.joinToString("\n"), it) }
        callback.invoke(100, "启动包检查完成")
    }

    /**
     * 检查并返回运行 scriptId 指定脚本所需的包是否可用。
     *
     * 用于在任务执行前确保对应脚本的加密包已存在。它调用 ensureUpdate 来请求最新更新，
     * 并断言目标脚本已安装，否则抛出 IllegalStateException。
     *
     * @return 如果有更新则返回 UpdateOffer，否则返回 null（但无论如何都会确保脚本可用）
     * @throws IllegalStateException 如果检查更新后脚本仍然不可用
     */
    @Synchronized
    fun checkEncryptedScript(
        context: Context,
        apiClient: DeviceApiClient,
        deviceId: String,
        scriptId: String,
        callback: (Int, String) -> Unit,
    ): UpdateOffer? {
        Logger.logInfo("正在检查运行所需的加密脚本")
        callback(5, "正在检查脚本更新")
        val offer = ensureUpdate(context, apiClient, deviceId, HotUpdateStore.scriptComponentId(scriptId), callback)
        // This check runs whether or not an offer came back, so a device with no matching package
        // fails here even when the server had nothing new.
        check(HotUpdateStore.hasScriptInstalled(context, scriptId)) {
            "尚未发布匹配本设备的脚本包：$scriptId"
        }
        return offer
    }

    /** Set while a background update check runs; its caller clears it. */
    val checking = AtomicBoolean(false)

    /**
     * These delegates hand straight through to HotUpdateStore, so callers can work through this
     * object alone.
     */
    fun scriptComponentId(scriptId: String): String = HotUpdateStore.scriptComponentId(scriptId)

    fun hasScriptInstalled(context: Context, scriptId: String): Boolean =
        HotUpdateStore.hasScriptInstalled(context, scriptId)

    fun getCurrentVersionName(context: Context, componentId: String): String? =
        HotUpdateStore.getCurrentVersionName(context, componentId)

    fun getPendingVersionName(context: Context, componentId: String): String? =
        HotUpdateStore.getPendingVersionName(context, componentId)

    fun syncKnownComponent(context: Context, componentId: String) {
        HotUpdateStore.syncKnownComponent(context, componentId)
    }

    /**
     * Background check: the server may offer any component (or only componentId when given); an
     * offer is downloaded and staged for activation before the next script start.
     */
    @Synchronized
    fun checkUpdates(
        context: Context,
        apiClient: DeviceApiClient,
        deviceId: String,
        componentId: String?,
        onProgress: (Int, String) -> Unit,
    ): UpdateOffer? {
        // Runs the same sequence as ensureUpdate, except that componentId may be null, which lets
        // the server choose any component.
        reportPendingResults(context, apiClient, deviceId)
        val offer =
            apiClient.checkForUpdates(
                deviceId,
                Build.VERSION.SDK_INT,
                Build.SUPPORTED_ABIS.first(),
                HotUpdateStore.getComponentVersions(context),
                HotUpdateStore.listQuarantined(context),
                RuntimeLoader.getPublicKeyBase64(),
                componentId,
            ) ?: return null
        downloadAndStage(context, apiClient, deviceId, offer, onProgress)
        return offer
    }

    /** ensureUpdate for one component with a percent-only progress listener. */
    fun ensureUpdate(
        context: Context,
        apiClient: DeviceApiClient,
        deviceId: String,
        tag: String,
        onProgress: (Int) -> Unit,
    ): UpdateOffer? =
        ensureUpdate(context, apiClient, deviceId, componentId = tag, onProgress = { percent, _ -> onProgress(percent) })

    /**
     * checkEncryptedScript for a script start: reports percent only, ends at 100 and returns what
     * the start activates before it runs.
     */
    fun checkEncryptedScript(
        context: Context,
        apiClient: DeviceApiClient,
        deviceId: String,
        scriptId: String,
        onProgress: (Int) -> Unit,
    ): PreparedScript {
        // Taken before the check and any download, so the start timing logged at activation
        // measures from the original request.
        val requestedAtMs = System.currentTimeMillis()
        val offer = checkEncryptedScript(context, apiClient, deviceId, scriptId, callback = { percent, _ -> onProgress(percent) })
        // Reached only when the check succeeded, because a failed check throws before this line.
        onProgress(100)
        return PreparedScript(scriptId, offer, requestedAtMs)
    }
}
