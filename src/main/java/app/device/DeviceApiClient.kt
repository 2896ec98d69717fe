/*
 * Wraps a JSON-over-HTTP device API and a small on-device store for one pending device command.
 * Each network method builds a JSONObject and sends it through postJson, which unwraps the reply
 * and turns every failure into a RequiredMessageException; the method then maps the data object
 * onto a result type, where a missing required field throws JSONException. The pending-command
 * methods read and write one SharedPreferences entry under the companion stateLock, so their
 * load-check-write steps are serialized across instances. An instance serves one role: the String
 * constructor enables the network calls and the Context constructor the pending-command store, and
 * using the other role fails in a cast. transferLicense also blocks its worker thread while the
 * user confirms on the UI thread.
 */
package app.device

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import app.control.DeviceBindTask2
import app.update.UpdateDownloadTask
import app.update.UpdateEvent
import app.update.UpdateOffer
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP client for the device API. A server reply is an envelope of
 * {"success":..,"message":..,"data":..}. An instance built from a [Context] instead keeps the
 * locally pending device command.
 */
class DeviceApiClient {
    /** Either the base URL or the pending-command preferences, depending on the constructor. */
    @JvmField
    val source: Any

    /**
     * Valid only on an instance built with the String constructor; on a Context-built instance the
     * cast throws ClassCastException, and because postJson and checkServerHealth read it before
     * their try blocks, that exception is not wrapped.
     */
    val baseUrl: String
        get() = source as String

    /**
     * Valid only on a Context-built instance; every pending-command method goes through this cast,
     * so calling one on a URL-built instance throws ClassCastException.
     */
    private val pendingPrefs: SharedPreferences
        get() = source as SharedPreferences

    constructor(baseUrl: String) {
        this.source = baseUrl
    }

    constructor(context: Context) {
        // Preferences are opened from the application context, so the given Context, which may be
        // an Activity, is not kept by this instance.
        source = context.applicationContext.getSharedPreferences("freeman_pending_command", Context.MODE_PRIVATE)
    }

    /**
     * Reads the locally stored pending command; null when there is none or it cannot be parsed.
     */
    fun loadPendingCommand(): PendingCommandRecord? {
        // A missing key means no command is pending and returns null before any parsing.
        val raw = pendingPrefs.getString("pending_command", null) ?: return null
        // Malformed JSON makes runCatching yield null, so a corrupt record reads the same as no
        // record. Missing fields fall back: command_id to -1, local_status to RECEIVED, other
        // strings to empty and numbers to zero.
        return runCatching {
            val value = JSONObject(raw)
            PendingCommandRecord(
                command = DeviceCommand(
                    commandId = value.optLong("command_id", -1),
                    deviceId = value.optString("device_id"),
                    commandType = value.optString("command_type"),
                    payload = value.optString("payload"),
                    status = value.optString("server_status")
                ),
                localStatus = value.optString("local_status", "RECEIVED"),
                attemptCount = value.optInt("attempt_count"),
                resultStatus = value.optString("result_status"),
                resultMessage = value.optString("result_message"),
                lastError = value.optString("last_error"),
                receivedAt = value.optLong("received_at"),
                dropRunId = value.optString("drop_run_id")
            )
        }.getOrNull()
    }

    // Reads the current authorization status of this device.
    fun queryDeviceStatus(request: AuthStatusRequest): AuthCheckResult {
        val payload = JSONObject()
        payload.put("deviceId", request.deviceId)
        payload.put("sessionId", request.sessionId)
        // deviceId is required in the reply and its absence throws JSONException outside
        // postJson's wrapping; every other field falls back to an empty or zero default.
        val data = postJson("/api/auth/status", payload)
        return AuthCheckResult(
            deviceId = data.getString("deviceId"),
            authorized = data.optBoolean("authorized", false),
            licenseKey = data.optString("licenseKey", ""),
            message = data.optString("message", ""),
            expireAt = data.optString("expireAt", ""),
            deviceExpireAt = data.optString("deviceExpireAt", ""),
            remainingSeconds = data.optLong("remainingSeconds", 0L),
            licenseType = data.optString("licenseType", ""),
            durationDays = data.optInt("durationDays", 0),
            quotaRemaining = data.optInt("quotaRemaining", 0),
            quotaTotal = data.optInt("quotaTotal", 0),
            maxDevices = data.optInt("maxDevices", 0),
            activatedLicenses = parseLicenses(data)
        )
    }

    /**
     * Asks `/api/auth/transfer/prepare` whether a transfer is needed. If not, a plain auth check is
     * made; otherwise the preview is shown to the user on the UI thread and, once confirmed and
     * with the device id unchanged, the transfer is confirmed with the server.
     * Must not be called on the main thread.
     */
    fun transferLicense(activity: Activity, request: AuthCheckRequest): AuthCheckResult {
        // The method later blocks on a latch while a task runs on the UI thread; awaiting on the
        // main thread would keep that task from running, so main-thread calls fail here with
        // IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper()) { "Check failed." }

        // This body is reused by the confirm call, which adds confirmId to it, so both requests
        // carry the same target device and license key.
        val body = JSONObject()
        body.put("targetDeviceId", request.deviceId)
        body.put("licenseKey", request.licenseKey)
        val prepared = postJson("/api/auth/transfer/prepare", body)
        // transferRequired is read strictly: a reply without it throws JSONException instead of
        // skipping the transfer.
        if (!prepared.getBoolean("transferRequired")) {
            val check = JSONObject()
            check.put("deviceId", request.deviceId)
            check.put("sessionId", request.sessionId)
            check.put("licenseKey", request.licenseKey)
            // Without a transfer the license is checked directly, now also sending the session id;
            // licenseKey in the result falls back to the one the caller supplied.
            val data = postJson("/api/auth/check", check)
            return AuthCheckResult(
                deviceId = data.getString("deviceId"),
                authorized = data.optBoolean("authorized", false),
                licenseKey = data.optString("licenseKey", request.licenseKey),
                message = data.optString("message", ""),
                expireAt = data.optString("expireAt", ""),
                deviceExpireAt = data.optString("deviceExpireAt", ""),
                remainingSeconds = data.optLong("remainingSeconds", 0L),
                licenseType = data.optString("licenseType", ""),
                durationDays = data.optInt("durationDays", 0),
                quotaRemaining = data.optInt("quotaRemaining", 0),
                quotaTotal = data.optInt("quotaTotal", 0),
                maxDevices = data.optInt("maxDevices", 0),
                activatedLicenses = parseLicenses(data)
            )
        }
        val preview = prepared.getJSONObject("preview")
        val cards = preview.getJSONArray("cards")
        // One text line per card index comes from the PreviewCardLine transform, joined with
        // newlines; an empty cards array yields an empty string and a blank line in the prompt.
        val cardLines = (0 until cards.length()).joinToString("\n", transform = PreviewCardLine(0, cards))
        // Split into whole days and hours for the prompt: 200000 seconds gives 200000 / 86400 = 2
        // days and (200000 % 86400) / 3600 = 27200 / 3600 = 7 hours, leftover minutes dropped.
        val remainingSeconds = preview.getLong("remainingSeconds")
        val message = "来源设备：${preview.getString("sourceDeviceId")}\n" +
            "转入当前设备：${request.deviceId}\n" +
            "共 ${cards.length()} 张卡，剩余 ${remainingSeconds / 86_400} 天 ${(remainingSeconds % 86_400) / 3_600} 小时\n" +
            "$cardLines\n" +
            "转移后到期：${preview.getString("expireAt")}\n" +
            "当前到期：${preview.getString("targetExpireAt")}\n" +
            "确认后当前设备原有卡立即过期，剩余时间不保留；免费试用结束；来源设备失去整组授权。"
        // The latch and flag are handed to the UI-thread task; await blocks this thread until the
        // latch reaches zero, and the flag is read only afterwards. If the latch is never counted
        // down, this call waits indefinitely.
        val latch = CountDownLatch(1)
        val confirmed = AtomicBoolean(false)
        activity.runOnUiThread(DeviceBindTask2(activity, latch, message, confirmed))
        latch.await()
        // A declined prompt ends the call with IllegalStateException before anything is sent to
        // the confirm endpoint.
        check(confirmed.get()) { "已取消转移" }
        // The device id is read again after the user answers, so an identity change while the
        // prompt was open aborts instead of moving licenses to a stale id.
        check(DeviceIdentityStore(activity).getDeviceId() == request.deviceId) { "设备号已变化，请重新操作" }
        // Unlike the no-transfer branch, the confirm reply is parsed with strict getters: any
        // missing field throws JSONException even though the confirm request itself succeeded.
        return postJson(
            "/api/auth/transfer/confirm",
            body.put("confirmId", preview.getString("confirmId"))
        ).let {
            AuthCheckResult(
                deviceId = it.getString("deviceId"),
                authorized = it.getBoolean("authorized"),
                licenseKey = it.getString("licenseKey"),
                message = it.getString("message"),
                expireAt = it.getString("expireAt"),
                deviceExpireAt = it.getString("deviceExpireAt"),
                remainingSeconds = it.getLong("remainingSeconds"),
                licenseType = it.getString("licenseType"),
                durationDays = it.getInt("durationDays"),
                quotaRemaining = it.getInt("quotaRemaining"),
                quotaTotal = it.getInt("quotaTotal"),
                maxDevices = it.getInt("maxDevices"),
                activatedLicenses = parseLicenses(it)
            )
        }
    }

    /**
     * Sends one event with the risk level fixed to HIGH and a fixed app version string; reply data
     * is discarded, so only a failure, thrown by postJson, reaches the caller.
     */
    fun reportSecurityEvent(
        deviceId: String,
        riskType: String,
        evidenceSummary: String,
        engineVersion: String
    ) {
        val payload = JSONObject()
        payload.put("deviceId", deviceId)
        payload.put("riskType", riskType)
        payload.put("riskLevel", "HIGH")
        payload.put("evidenceSummary", evidenceSummary)
        payload.put("appVersion", "1.0.91")
        payload.put("engineVersion", engineVersion)
        postJson("/api/updates/security-events", payload)
    }

    /** Reports the progress of an update task. */
    fun reportUpdateTaskEvent(deviceId: String, event: UpdateEvent) {
        // The task id goes into the URL path as given; payload fields put with a null value are
        // left out by org.json, and metadata is always an empty object.
        val path = "/api/updates/tasks/${event.taskId}/events"
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("eventKey", event.eventKey)
            .put("status", event.status)
            .put("progress", event.progress)
            .put("errorCode", event.errorCode)
            .put("message", event.message)
            .put("metadata", JSONObject())
        postJson(path, payload)
    }

    /** Downloads the encrypted package of [offer] into [target], reporting the percent as it goes. */
    fun downloadPackage(deviceId: String?, offer: UpdateOffer, target: java.io.File, onPercent: (Int) -> Unit) {
        // Delegates to UpdateDownloadTask with this client and the offer's component id; the
        // task's second callback argument is ignored, so only the percent reaches onPercent.
        UpdateDownloadTask(this, offer, deviceId, target, { percent, _ -> onPercent(percent) }, offer.componentId).invoke()
    }

    // Returns the device name the server has stored for this device under the control code.
    fun queryDeviceAlias(deviceId: String, controlCode: String): String {
        val payload = JSONObject()
        payload.put("deviceId", deviceId)
        payload.put("controlCode", controlCode)
        // A reply without deviceName throws JSONException.
        return postJson("/api/device/control/alias/query", payload).getString("deviceName")
    }

    /**
     * GETs /api/health with the same envelope and error handling as postJson but no request body.
     * Example: data with service api and status UP returns "api UP"; a success reply without data
     * returns "server unknown".
     */
    fun checkServerHealth(): String {
        // trimEnd removes trailing slashes so a base URL ending in '/' does not produce a double
        // slash before the path.
        val url = URL("${baseUrl.trimEnd('/')}/api/health")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // Read before the status check so a non-2xx reply can still report the error stream's
            // text.
            val text = readResponseBody(conn, code)
            // A non-2xx code fails with the code and at most the first 500 characters of the body,
            // keeping long error pages out of the message.
            if (code !in 200..299) throw RequiredMessageException("http=$code body=${text.take(500)}", null)
            val envelope = JSONObject(text)
            if (!envelope.optBoolean("success", false)) {
                throw RequiredMessageException(envelope.optString("message", "health check failed"), null)
            }
            val data = envelope.optJSONObject("data") ?: JSONObject()
            return "${data.optString("service", "server")} ${data.optString("status", "unknown")}"
        } catch (error: Throwable) {
            // A RequiredMessageException raised above passes through unchanged; any other failure,
            // such as a timeout or unparseable JSON, is wrapped as class name plus message, e.g.
            // SocketTimeoutException: timeout, with unknown when the message is null.
            throw when (error) {
                is RequiredMessageException -> error
                else -> RequiredMessageException("${error.javaClass.simpleName}: ${error.message ?: "unknown"}", error)
            }
        } finally {
            conn.disconnect()
        }
    }

    fun uploadLog(deviceId: String, commandId: Long?, level: String, message: String, tag: String) {
        val payload = JSONObject()
        payload.put("deviceId", deviceId)
        // A null command id is written as JSONObject.NULL so the key is present with a JSON null;
        // a plain null would remove the key instead.
        if (commandId == null) payload.put("commandId", JSONObject.NULL) else payload.put("commandId", commandId)
        payload.put("level", level)
        payload.put("message", message)
        payload.put("tag", tag)
        postJson("/api/log/upload", payload)
    }

    /**
     * Records the finished command under a separate completed_command key, replacing any earlier
     * one. Unlike savePendingCommand it neither takes stateLock nor checks the stored pending
     * command, and apply writes in the background without reporting failure.
     */
    fun saveCompletedCommand(record: PendingCommandRecord, status: String, message: String) {
        val command = record.command
        val completed = JSONObject()
        completed.put("command_id", command.commandId)
        completed.put("device_id", command.deviceId)
        completed.put("command_type", command.commandType)
        completed.put("result_status", status)
        completed.put("result_message", message)
        completed.put("completed_at", System.currentTimeMillis())
        pendingPrefs.edit().putString("completed_command", completed.toString()).apply()
    }

    /**
     * Because replacing is false, nothing is written and false is returned when no command is
     * stored or the stored one is no longer this record. When written, the
     * TERMINAL_RECEIPT_PENDING status makes savePendingCommand commit synchronously.
     */
    fun markTerminalReceiptPending(
        record: PendingCommandRecord,
        status: String,
        message: String,
        error: String
    ): Boolean = savePendingCommand(
        record.copy(
            localStatus = "TERMINAL_RECEIPT_PENDING",
            resultStatus = status,
            resultMessage = message,
            lastError = error
        ),
        replacing = false
    )

    /**
     * Sends the receipt of one command and returns the status the server reports back. Queued drop
     * commands also carry the current session id.
     */
    fun reportCommandReceipt(
        command: DeviceCommand,
        status: String,
        message: String
    ): String {
        val payload = JSONObject()
            .put("status", status)
            .put("resultMessage", message)
        // Only queued drop commands carry the session id; other command types send status and
        // message alone.
        if (command.commandType == "EXECUTE_QUEUED_DROP") {
            payload.put("sessionId", DeviceIdentityStore.sessionId)
        }
        val data = postJson(
            "/api/device/${command.deviceId}/commands/${command.commandId}/receipt",
            payload
        )
        // An absent status yields an empty string rather than an exception.
        return data.optString("status", "")
    }

    /**
     * Checks for an update for this device given the installed component versions; null when
     * none is available.
     */
    fun checkForUpdates(
        deviceId: String,
        androidApi: Int,
        abi: String,
        currentVersions: Map<String, Long>,
        quarantinedPackageIds: List<String>,
        updatePublicKeyBase64: String,
        appComponentId: String?
    ): UpdateOffer? {
        // One key per entry of currentVersions; an empty map sends an empty object.
        val versions = JSONObject().apply {
            currentVersions.forEach { (componentId, version) -> put(componentId, version) }
        }
        // Version and API codes here are fixed values; a null appComponentId leaves componentId
        // out of the payload because org.json drops null values.
        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("appVersionCode", 91)
            .put("androidApi", androidApi)
            .put("abi", abi)
            .put("engineApi", 3)
            .put("currentVersions", versions)
            .put("coreApiVersion", 7)
            .put("supportsRuntimeScriptActivation", true)
            .put("quarantinedPackageIds", JSONArray(quarantinedPackageIds))
            .put("updatePublicKeyBase64", updatePublicKeyBase64)
            .put("componentId", appComponentId)
        val data = postJson("/api/updates/check", payload)
        // available is required; when it is true, taskId must be present too or JSONException is
        // thrown.
        if (!data.getBoolean("available")) return null
        return parseUpdatePackage(data, data.getLong("taskId"))
    }

    /**
     * Checks for a public update of one component, without device or authorization data. The
     * offer must be for the same component and a valid version other than the current one.
     */
    fun checkBootstrapUpdate(
        componentId: String,
        currentVersionCode: Long?,
        androidApi: Int,
        abi: String,
        quarantinedPackageIds: List<String>,
        updatePublicKeyBase64: String
    ): UpdateOffer? {
        // A null currentVersionCode is left out of the payload by org.json.
        val payload = JSONObject()
            .put("componentId", componentId)
            .put("currentVersionCode", currentVersionCode)
            .put("coreApiVersion", 7)
            .put("appVersionCode", 91)
            .put("androidApi", androidApi)
            .put("abi", abi)
            .put("engineApi", 3)
            .put("quarantinedPackageIds", JSONArray(quarantinedPackageIds))
            .put("updatePublicKeyBase64", updatePublicKeyBase64)
        val data = postJson("/api/updates/bootstrap/check", payload)
        if (!data.getBoolean("available")) return null
        // Offers from this endpoint have no task id, so taskId stays null.
        val offer = parseUpdatePackage(data, taskId = null)
        // A reply for a different component is rejected before the caller sees it.
        if (offer.componentId != componentId) {
            throw IllegalStateException("公开更新返回了其他组件")
        }
        // Rejects non-positive versions and a reinstall of the current one; a lower positive
        // version passes. With current 12: offer 12 or 0 throws, offer 13 or 11 is returned; with
        // no current version only non-positive codes throw.
        if (offer.versionCode <= 0L ||
            (currentVersionCode != null && offer.versionCode == currentVersionCode)
        ) {
            throw IllegalStateException("公开更新目标版本无效")
        }
        return offer
    }

    /** Binds this device to a control code under the given device name. */
    fun bindDeviceControl(request: ControlBindRequest): ControlBindResult {
        val payload = JSONObject()
        payload.put("deviceId", request.deviceId)
        payload.put("controlCode", request.controlCode)
        payload.put("deviceName", request.deviceName)
        val data = postJson("/api/device/control/bind", payload)
        // bound falls back to false and controlCode to the requested code, while groupName and
        // deviceName are required and throw JSONException when missing.
        val bound = data.optBoolean("bound", false)
        return ControlBindResult(
            data.optString("controlCode", request.controlCode),
            data.getString("groupName"),
            data.getString("deviceName"),
            bound
        )
    }

    /** Queries the local device's current control binding with the device-local credential. */
    fun queryControlBinding(deviceId: String, credential: String): DeviceBindingStatus? {
        // The credential is sent under the recoveryToken key.
        val data = postJson(
            "/api/device/control/binding/status",
            JSONObject()
                .put("deviceId", deviceId)
                .put("recoveryToken", credential)
        )
        // Not bound returns null without reading any other field.
        if (!data.getBoolean("bound")) return null
        val controlCode = data.getString("controlCode")
        // Regex.matches needs the whole string to match, so exactly six ASCII digits pass: 123456
        // passes, while 12345 and 12a456 throw IllegalStateException.
        if (!Regex("[0-9]{6}").matches(controlCode)) {
            throw IllegalStateException("群控绑定状态数据异常")
        }
        return DeviceBindingStatus(controlCode, data.getString("deviceName"))
    }

    /** Resets the device on the server and returns the device id the server reports. */
    fun resetDevice(deviceId: String, updatePublicKeyBase64: String): String {
        // The returned id comes from the reply and may differ from the one sent; a missing
        // deviceId throws JSONException.
        return postJson(
            "/api/device/reset",
            JSONObject()
                .put("deviceId", deviceId)
                .put("updatePublicKeyBase64", updatePublicKeyBase64)
        ).getString("deviceId")
    }

    /** Binds this device to the shared default control code. */
    fun bindDefaultSharedControl(deviceId: String, controlCode: String) {
        // Reply data is ignored; only a failure surfaces, as an exception from postJson.
        postJson(
            "/api/device/control/default-shared/bind",
            JSONObject()
                .put("deviceId", deviceId)
                .put("controlCode", controlCode)
        )
    }

    /**
     * Stores the record. With [replacing] set, no command may be stored yet; otherwise the stored
     * command must be the same one, else nothing is written and false is returned.
     */
    fun savePendingCommand(
        record: PendingCommandRecord,
        replacing: Boolean
    ): Boolean {
        // stateLock belongs to the companion, so this load-check-write sequence is atomic across
        // all instances, not just this one.
        return synchronized(stateLock) {
            val current = loadPendingCommand()
            // Replacing while a command is stored throws IllegalStateException; a stored but
            // unparseable record loads as null and is overwritten.
            if (replacing && current != null) error("pending command already exists")
            // An update needs the stored command to be equal and to share receivedAt; a different
            // command, or the same command received at another time, returns false without
            // writing.
            if (!replacing &&
                (current == null ||
                    current.command != record.command ||
                    current.receivedAt != record.receivedAt)
            ) return@synchronized false
            // Keys here must match those read by loadPendingCommand, or a round trip drops the
            // field to its default.
            val value = JSONObject()
                .put("command_id", record.command.commandId)
                .put("device_id", record.command.deviceId)
                .put("command_type", record.command.commandType)
                .put("payload", record.command.payload)
                .put("server_status", record.command.status)
                .put("local_status", record.localStatus)
                .put("attempt_count", record.attemptCount)
                .put("result_status", record.resultStatus)
                .put("result_message", record.resultMessage)
                .put("last_error", record.lastError)
                .put("received_at", record.receivedAt)
                .put("drop_run_id", record.dropRunId)
            val editor = pendingPrefs.edit()
                .putString("pending_command", value.toString())
            // Terminal receipts and queued drops are written synchronously.
            val persisted = if (
                record.localStatus == "TERMINAL_RECEIPT_PENDING" ||
                record.command.commandType == "EXECUTE_QUEUED_DROP"
            ) editor.commit() else { editor.apply(); true }
            // commit returns false when the write fails, which becomes IllegalStateException;
            // apply cannot report failure, so those records count as persisted at once.
            if (!persisted) error("cannot persist device command state")
            true
        }
    }

    /**
     * apply removes the entry in memory at once and writes to disk later.
     */
    fun clearPendingCommand() {
        synchronized(stateLock) {
            pendingPrefs.edit().remove("pending_command").apply()
        }
    }

    /** Clears the stored command only if it is still the given record. */
    fun clearPendingCommandIfMatches(record: PendingCommandRecord) {
        // Uses the same match rule as savePendingCommand, so a newer command stored after record
        // was taken is left alone. The nested synchronized in clearPendingCommand reenters the
        // same monitor and does not block.
        synchronized(stateLock) {
            val current = loadPendingCommand()
            if (current != null &&
                current.command == record.command &&
                current.receivedAt == record.receivedAt
            ) clearPendingCommand()
        }
    }

    /**
     * Returns false with no write when nothing is stored, runId is empty, the command is not
     * WAITING_DROP, or its dropRunId differs; otherwise returns markTerminalReceiptPending's
     * result.
     */
    fun finishDropRun(
        runId: String,
        resultMessage: String,
        success: Boolean
    ): Boolean = synchronized(stateLock) {
        val current = loadPendingCommand() ?: return@synchronized false
        // An empty runId is refused so it cannot match a record whose dropRunId is empty, which
        // loadPendingCommand also yields for a missing field.
        if (runId.isEmpty() ||
            current.localStatus != "WAITING_DROP" ||
            current.dropRunId != runId
        ) return@synchronized false
        // success selects SUCCEEDED or FAILED; the message is cut to its first 1000 characters and
        // lastError is cleared. The call reenters stateLock and commits synchronously.
        markTerminalReceiptPending(
            current,
            if (success) "SUCCEEDED" else "FAILED",
            resultMessage.take(1_000),
            ""
        )
    }

    /**
     * POSTs payload as UTF-8 JSON to baseUrl plus path and returns the envelope's data object, or
     * an empty object when data is absent or not an object, so callers' getX calls then throw
     * JSONException.
     */
    @Throws(IOException::class, JSONException::class)
    fun postJson(path: String, payload: JSONObject): JSONObject {
        val url = URL("${baseUrl.trimEnd('/')}$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }

        try {
            // use closes the writer, flushing the body before the response is requested.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
            // HttpURLConnection caches responseCode, so the second read below does not repeat the
            // request.
            val responseText = readResponseBody(conn, conn.responseCode)
            if (conn.responseCode !in 200..299) {
                // A body that is not JSON, e.g. an HTML error page or an empty body, fails with a
                // fixed invalid-description text; a JSON body whose message is missing, blank or
                // not a string fails with a fixed no-description text.
                val errorMsg = try {
                    JSONObject(responseText).opt("message") as? String
                } catch (_: JSONException) {
                    throw RequiredMessageException("服务器未返回有效的错误说明", null)
                }?.takeIf { it.isNotBlank() } ?: "服务器未返回错误说明"
                throw RequiredMessageException(errorMsg, null)
            }
            // A 2xx body that is not JSON throws JSONException here, which the catch below wraps.
            val envelope = JSONObject(responseText)
            // A 2xx reply still fails unless success is true; a missing flag counts as failure.
            if (!envelope.optBoolean("success", false)) {
                throw RequiredMessageException(envelope.optString("message", "api failed"), null)
            }
            return envelope.optJSONObject("data") ?: JSONObject()
        } catch (error: Throwable) {
            // Messages thrown above pass through unchanged; any other error, including IOException
            // and JSONException, is wrapped with its class name, e.g. ConnectException: refused.
            throw when (error) {
                is RequiredMessageException -> error
                else -> RequiredMessageException("${error.javaClass.simpleName}: ${error.message ?: "unknown"}", error)
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Sets the device name stored for this device under the control code and returns the name the
     * server keeps.
     */
    fun setDeviceAlias(deviceId: String, controlCode: String, deviceName: String): String {
        val payload = JSONObject()
        payload.put("deviceId", deviceId)
        payload.put("controlCode", controlCode)
        payload.put("deviceName", deviceName)
        // The returned name is the server's stored value, which may differ from deviceName.
        return postJson("/api/device/control/alias", payload).getString("deviceName")
    }

    /** Another name for [queryDeviceStatus]. */
    fun queryStatus(request: AuthStatusRequest): AuthCheckResult = queryDeviceStatus(request)

    /** Registers this device; the reply names the id the server keeps for it. */
    fun registerDevice(request: DeviceRegisterRequest): DeviceRegisterResult {
        // Every request field is sent; null values are left out by org.json.
        val payload = JSONObject()
            .put("deviceId", request.deviceId)
            .put("sessionId", request.sessionId)
            .put("installInstanceId", request.installInstanceId)
            .put("clientDeviceId", request.clientDeviceId)
            .put("fingerprintHash", request.fingerprintHash)
            .put("clientVersion", request.clientVersion)
            .put("channel", request.channel)
            .put("deviceName", request.deviceName)
            .put("deviceGroup", request.deviceGroup)
            .put("resolution", request.resolution)
            .put("dpi", request.dpi)
            .put("updatePublicKeyBase64", request.updatePublicKeyBase64)
            .put("updateRecoveryToken", request.updateRecoveryToken)
        val data = postJson("/api/device/register", payload)
        // deviceId is required; the flags default to false and the date strings to empty.
        return DeviceRegisterResult(
            deviceId = data.getString("deviceId"),
            accepted = data.optBoolean("accepted", false),
            authorized = data.optBoolean("authorized", false),
            licenseKey = data.optString("licenseKey", ""),
            trialExpiresAt = data.optString("trialExpiresAt", ""),
            deviceExpireAt = data.optString("deviceExpireAt", ""),
            recoveryEnrollmentRequired = data.optBoolean("recoveryEnrollmentRequired", false)
        )
    }

    /** Sends one device heartbeat; the reply may carry a queued command. */
    fun sendHeartbeat(request: DeviceHeartbeatRequest): DeviceHeartbeatResult {
        val payload = JSONObject()
            .put("deviceId", request.deviceId)
            .put("sessionId", request.sessionId)
            .put("runSessionId", request.runSessionId)
            .put("runtimeStatus", request.runtimeStatus)
            .put("scriptStatus", request.scriptStatus)
            .put("networkStatus", request.networkStatus)
            .put("deviceName", request.deviceName)
            .put("deviceGroup", request.deviceGroup)
        val data = postJson("/api/device/heartbeat", payload)
        // A command exists only when the reply holds a command object; in it commandId and
        // commandType are required, while deviceId falls back to this request's device.
        val command = data.optJSONObject("command")?.let {
            DeviceCommand(
                commandId = it.getLong("commandId"),
                deviceId = it.optString("deviceId", request.deviceId),
                commandType = it.getString("commandType"),
                payload = it.optString("payload", ""),
                status = it.optString("status", "")
            )
        }
        // Missing fields default: deviceId to the request's, action to empty, the interval to 0
        // and authorized to false.
        return DeviceHeartbeatResult(
            deviceId = data.optString("deviceId", request.deviceId),
            action = data.optString("action", ""),
            nextHeartbeatInSeconds = data.optInt("nextHeartbeatInSeconds", 0),
            authorized = data.optBoolean("authorized", false),
            licenseKey = data.optString("licenseKey", ""),
            command = command
        )
    }

    /**
     * Records the outcome of the drop run named by [request] on the locally pending command, which
     * the heartbeat then reports to the server as the command's receipt. Throws when that run is
     * no longer the pending one.
     */
    fun commandResult(request: PollCommandResultRequest) {
        // Joins the non-blank parts with ": ": code E12 with message timeout gives E12: timeout; a
        // null or blank message gives just E12; both blank give an empty string.
        val message = listOf(request.failureCode, request.failureMessage.orEmpty())
            .filter { it.isNotBlank() }
            .joinToString(": ")
        // Any status other than SUCCEEDED is recorded as a failure; a false result from
        // finishDropRun becomes IllegalStateException.
        check(finishDropRun(request.runId, message, request.status == "SUCCEEDED")) { "群控丢货会话已结束或被替换" }
    }

    companion object {
        /**
         * One lock shared by every instance, guarding the read-check-write of the pending-command
         * entry.
         */
        @JvmField
        val stateLock = Any()

        @JvmStatic
        fun parseLicenses(data: JSONObject): List<ActivatedLicense> {
            // A missing or non-array activatedLicenses yields an empty list; entries that are not
            // objects are skipped, so the list can be shorter than the array.
            val array = data.optJSONArray("activatedLicenses") ?: return emptyList()
            val result = ArrayList<ActivatedLicense>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                result += ActivatedLicense(
                    licenseKey = item.optString("licenseKey", ""),
                    licenseType = item.optString("licenseType", ""),
                    durationDays = item.optInt("durationDays", 0),
                    expireAt = item.optString("expireAt", ""),
                    activatedAt = item.optString("activatedAt", "")
                )
            }
            return result
        }

        /**
         * Every field is required except healthCheckPath, which defaults to empty; encryptedSize
         * and encryptedSha256 fill size and sha256. taskId comes from the caller and is null for
         * bootstrap offers.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseUpdatePackage(data: JSONObject, taskId: Long?): UpdateOffer {
            return UpdateOffer(
                taskId = taskId,
                componentId = data.getString("componentId"),
                version = data.getString("versionName"),
                versionCode = data.getLong("versionCode"),
                packageId = data.getString("packageId"),
                activationMode = data.getString("activationMode"),
                size = data.getLong("encryptedSize"),
                sha256 = data.getString("encryptedSha256"),
                nonceBase64 = data.getString("nonceBase64"),
                wrappedContentKeyBase64 = data.getString("wrappedContentKeyBase64"),
                manifestJson = data.getString("manifestJson"),
                signatureBase64 = data.getString("signatureBase64"),
                signingKeyId = data.getString("signingKeyId"),
                healthCheckPath = data.optString("healthCheckPath", ""),
                downloadPath = data.getString("downloadPath")
            )
        }

        /** Reads the response body (the error stream for non-2xx codes); empty when there is none. */
        @JvmStatic
        @Throws(IOException::class)
        fun readResponseBody(
            connection: HttpURLConnection,
            code: Int
        ): String {
            // 2xx codes read the input stream, others the error stream; a null stream, as when no
            // error body was sent, gives an empty string.
            val body = if (code in 200..299) {
                connection.inputStream?.bufferedReader()?.use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() }
            }
            return body.orEmpty()
        }
    }
}
