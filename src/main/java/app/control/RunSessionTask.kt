/*
 * Does license and run-session work for a device, choosing the job by a mode field and casting the
 * untyped arguments back for that mode. Called as a function, it saves a registration's license
 * check (0), applies a fresh status check when the stored key is unchanged (1), asks the server to
 * start a script run session and returns its id (2), or verifies and stages a hot update package
 * (any other mode). A mode 2 instance also drives the session's heartbeats: start sends the first
 * one, run repeats them on a worker thread and renews ScriptManager's active lease, and stop ends
 * the loop through a volatile flag.
 */
package app.control

import android.content.Context
import android.os.SystemClock
import app.device.DeviceHeartbeatRequest
import app.device.DeviceHeartbeatResult
import app.device.HeartbeatManager
import app.device.HeartbeatResponse
import app.dranorel.AccountScreen
import app.script.AppContextHolder
import app.script.DeviceCommandResultHandler
import app.script.ScriptManager
import diagnostics.Logger
import app.device.AuthCheckResult
import app.device.DeviceApiClient
import app.device.DeviceIdentityStore
import app.device.DeviceRegistrationOutcome
import app.device.ScriptStartRequest
import app.license.ErrorMessages
import app.script.FloatingScriptManager
import app.script.ScriptStateException
import app.update.HotUpdateStore
import app.update.UpdateOffer
import org.json.JSONObject
import java.io.File

/**
 * invoke returns Unit in every mode except 2. start, run and deviceId cast the arguments as mode 2
 * uses them, so they need an instance built by the first constructor.
 */
class RunSessionTask : () -> Any?, Runnable {
    @JvmField val mode: Int
    /**
     * The meaning of first/second/third depends on mode: mode 0 registration, check, store; mode 1
     * expected license key, check, store; mode 2 API client, start request, store; otherwise
     * update offer, package file, Context.
     */
    @JvmField val firstArg: Any?
    @JvmField val secondArg: Any?
    @JvmField val thirdArg: Any?

    constructor(apiClient: DeviceApiClient, request: ScriptStartRequest, store: DeviceIdentityStore) {
        mode = 2
        firstArg = apiClient
        secondArg = request
        thirdArg = store
    }

    /**
     * Arguments come in the order third, first, second, then mode, so RunSessionTask(store, key,
     * checked, 1) puts the store in thirdArg and the key in firstArg.
     */
    constructor(thirdArg: Any?, firstArg: Any?, secondArg: Any?, mode: Int) {
        this.mode = mode
        this.thirdArg = thirdArg
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val registration = firstArg as DeviceRegistrationOutcome
                val checked = secondArg as AuthCheckResult
                val store = thirdArg as DeviceIdentityStore
                store.saveLicense(checked.licenseKey, registration.registered, checked.authorized)
                // The device-specific expiry is used first; a blank deviceExpireAt falls back to
                // the license's expireAt.
                val activationExpireAt = checked.deviceExpireAt.ifBlank { checked.expireAt }
                // Keys are joined one per line. With no activated licenses the join is blank, so
                // ifBlank saves the checked license key instead.
                val activationKeys = checked.activatedLicenses.joinToString(
                    "\n",
                    transform = ItemFieldSelector.FIRST_FIELD
                ).ifBlank { checked.licenseKey }
                store.saveActivation(activationExpireAt, activationKeys)
                // A remaining quota is stored only for SHARED licenses.
                if (checked.licenseType == "SHARED") {
                    store.preferences.edit().putInt("shared_quota_remaining", checked.quotaRemaining).apply()
                }
            }
            1 -> {
                val store = thirdArg as DeviceIdentityStore
                // firstArg is the key read before the status query. If the store now holds another
                // key, this throws IllegalStateException and nothing below is saved.
                check(store.getLicenseKey() == firstArg) { "授权已变化，请重新刷新" }
                val checked = secondArg as AuthCheckResult
                // Registered is always passed as true here, while mode 0 takes it from the
                // registration outcome.
                store.saveLicense(checked.licenseKey, true, checked.authorized)
                val isTrial = checked.licenseType == "TRIAL"
                val preferences = store.preferences
                // The trial expiry is stored even when the check is not authorized.
                if (isTrial) {
                    val trialExpiresAt = checked.deviceExpireAt.ifBlank { checked.expireAt }
                    preferences.edit().putString("trial_expires_at", trialExpiresAt).apply()
                }
                if (checked.authorized) {
                    val activationExpireAt = checked.deviceExpireAt.ifBlank { checked.expireAt }
                    // Unlike mode 0, an empty license list is saved as a blank key list, with no
                    // fallback to licenseKey.
                    val activationKeys = checked.activatedLicenses.joinToString(
                        "\n",
                        transform = ItemFieldSelector.SECOND_FIELD
                    )
                    store.saveActivation(activationExpireAt, activationKeys)
                    if (checked.licenseType == "SHARED") {
                        preferences.edit().putInt("shared_quota_remaining", checked.quotaRemaining).apply()
                    }
                }
            }
            2 -> {
                val apiClient = firstArg as DeviceApiClient
                val startRequest = secondArg as ScriptStartRequest
                val payload = JSONObject()
                    .put("deviceId", startRequest.deviceId)
                    .put("sessionId", startRequest.sessionId)
                    .put("startRequestId", startRequest.startRequestId)
                // Sends deviceId, sessionId and startRequestId and reads the reply as a
                // JSONObject.
                val body = apiClient.postJson("/api/auth/script-start", payload)
                val authorized = body.optBoolean("authorized", false)
                // getString throws JSONException when the field is absent, so a reply without
                // runSessionId fails here before any license state is saved.
                val runSessionId = body.getString("runSessionId")
                val licenseKey = body.optString("licenseKey", "")
                val rawMessage = body.optString("message", "")
                val remainingSeconds = body.optLong("remainingSeconds", 0L)
                val quotaRemaining = body.optInt("quotaRemaining", 0)
                val quotaTotal = body.optInt("quotaTotal", 0)
                (thirdArg as DeviceIdentityStore).saveLicense(licenseKey, true, authorized)
                // The license state from the reply is already saved at this point, so a refusal
                // still updates the store.
                if (!authorized) {
                    // Uses the translated server message, or a fixed default when the translation
                    // is blank.
                    val message = ErrorMessages.translateMessage(rawMessage).ifBlank { "未授权，禁止启动脚本" }
                    // Expiry-related refusals get their own exception type
                    if (FloatingScriptManager.isExpiredMessage(rawMessage) ||
                        FloatingScriptManager.isExpiredMessage(message)
                    ) {
                        throw ScriptStateException(message)
                    }
                    // Any other refusal throws IllegalStateException with the same message.
                    error(message)
                }
                // An authorized reply with a blank run session id is also rejected with
                // IllegalStateException.
                check(runSessionId.isNotBlank()) { "server did not issue a run session" }
                // This is the only mode that returns a value; the caller receives the id as Any?.
                return runSessionId
            }
            else -> {
                val offer = firstArg as UpdateOffer
                val rawPackage = secondArg as File
                val context = thirdArg as Context
                // Locking on HotUpdateStore keeps two installs from staging files at the same
                // time.
                synchronized(HotUpdateStore) {
                    val actualSha = HotUpdateStore.sha256File(rawPackage)
                    // The hash check ignores case, so an upper-case hex digest matches a
                    // lower-case one. This check and the signature check both run before anything
                    // is written, so a package that fails either one never reaches the version
                    // directory. require throws IllegalArgumentException.
                    require(actualSha.equals(offer.sha256, ignoreCase = true)) {
                        "encrypted package sha256 mismatch"
                    }
                    HotUpdateStore.verifySignature(offer)
                    // When the same version is already installed, the offer is still verified but
                    // nothing is staged.
                    if (!HotUpdateStore.isSameVersionInstalled(context, offer)) {
                        val versionDir = HotUpdateStore.versionDirectory(context, offer.componentId, offer.versionCode)
                        versionDir.mkdirs()
                        // The package is stored as package.bin, next to a metadata.json that holds
                        // the offer's JSON.
                        HotUpdateStore.copyFileAtomic(rawPackage, File(versionDir, "package.bin"))
                        val metadataFile = File(versionDir, "metadata.json")
                        HotUpdateStore.writeJsonFile(metadataFile, HotUpdateStore.toJson(offer))
                        // Extra validation runs only for offers with no taskId, or for the
                        // floating-ui component.
                        if (offer.taskId == null || offer.componentId == "floating-ui") {
                            HotUpdateStore.validatePackage(context, offer)
                        }
                        // The staged version is always recorded as pending
                        val pending = HotUpdateStore.componentFile(context, offer.componentId, "pending.json")
                        HotUpdateStore.writeJsonFile(pending, HotUpdateStore.toJson(offer))
                    }
                }
            }
        }
        // Modes 0 and 1 and the update mode all end here with Unit.
        return Unit
    }

    /** How a run session's first heartbeat went: its lease and the server's action. */
    class SessionStart(val heartbeat: HeartbeatResponse, val commandResult: String?)

    /**
     * stop writes this on one thread and the loop reads it on another; volatile makes the change
     * visible without locking.
     */
    @Volatile
    private var sessionStopped = false

    /** The device the run session (mode 2) belongs to. */
    fun deviceId(): String = (secondArg as ScriptStartRequest).deviceId

    /** Sends the run session's first heartbeat; its lease runs [SESSION_TIMEOUT_SECONDS]. */
    fun start(): SessionStart {
        // Sent synchronously on the caller's thread. A failure propagates to the caller, whereas
        // run only logs it.
        val result = sendSessionHeartbeat()
        val request = secondArg as ScriptStartRequest
        // The reported lease uses the start request id as its session id and the server's action
        // as its status; the action is also returned separately as commandResult.
        return SessionStart(
            HeartbeatResponse(
                sessionId = request.startRequestId,
                status = result.action,
                message = if (result.authorized) "authorized" else "unauthorized",
                effectiveTimeoutSeconds = SESSION_TIMEOUT_SECONDS,
            ),
            result.action,
        )
    }

    /**
     * The run session's heartbeat loop, until [stop]. Each heartbeat the server answers confirms
     * the session and renews the script's lease; a failed one leaves the lease running down.
     */
    override fun run() {
        // The loop sleeps before each send, so the first heartbeat after start goes out only after
        // a full interval.
        var intervalSeconds = DEFAULT_INTERVAL_SECONDS
        while (!sessionStopped) {
            try {
                Thread.sleep(intervalSeconds * 1000L)
            } catch (_: InterruptedException) {
                // An interrupt during the sleep ends the loop at once, whatever the flag says.
                return
            }
            // The flag is checked again after waking, so a stop during the sleep sends no further
            // heartbeat.
            if (sessionStopped) return
            try {
                val result = sendSessionHeartbeat()
                // The server's suggested interval is used when it is positive: 45 gives a 45 s
                // sleep, while 0 or a negative value gives 30 s.
                intervalSeconds = result.nextHeartbeatInSeconds.takeIf { it > 0 } ?: DEFAULT_INTERVAL_SECONDS
                // Each confirmed heartbeat moves the lease end to now plus 1200 s on the
                // elapsedRealtime clock; nothing changes when no lease is active.
                ScriptManager.activeLease?.expiresAtMillis = SystemClock.elapsedRealtime() + SESSION_TIMEOUT_SECONDS * 1000L
            } catch (error: Exception) {
                Logger.logWarnWithModule("authorization", "Session heartbeat failed: ${error.message}")
                // After a failure the lease is left as it is, and the next attempt comes after the
                // default 30 s.
                intervalSeconds = DEFAULT_INTERVAL_SECONDS
            }
        }
    }

    /** Ends the heartbeat loop; the runner's executor interrupts a loop that is waiting. */
    fun stop() {
        sessionStopped = true
    }

    /** Sends the host heartbeat's fields; a command the reply delivers is handled as the host's. */
    private fun sendSessionHeartbeat(): DeviceHeartbeatResult {
        val apiClient = firstArg as DeviceApiClient
        val request = secondArg as ScriptStartRequest
        // Throws IllegalStateException when no application context has been stored yet.
        val context = checkNotNull(AppContextHolder.getOrNull()) { "应用尚未初始化" }
        val settings = AccountScreen.INSTANCE.loadSettings(context)
        // The device name and group come from the saved account settings; the other status fields
        // come from HeartbeatManager.
        val fields = HeartbeatManager.heartbeatFields(settings.deviceName, settings.deviceGroup)
        // The run session id that ScriptManager reports is sent when it is not blank; otherwise
        // the start request id is sent.
        val result = apiClient.sendHeartbeat(
            DeviceHeartbeatRequest(
                deviceId = request.deviceId,
                sessionId = request.sessionId,
                runSessionId = ScriptManager.currentStatus().runSessionId.ifBlank { request.startRequestId },
                runtimeStatus = fields.runtimeStatus,
                scriptStatus = fields.scriptStatus,
                networkStatus = fields.networkStatus,
                deviceName = fields.deviceName,
                deviceGroup = fields.deviceGroup,
            ),
        )
        // Any command in the reply goes to DeviceCommandResultHandler before the result returns to
        // start or run.
        DeviceCommandResultHandler.receive(context, apiClient, result)
        return result
    }

    companion object {
        /** A run session lives 20 minutes past its last confirmed heartbeat. */
        const val SESSION_TIMEOUT_SECONDS = 1200
        /**
         * The heartbeat interval used before the server suggests one, and after any failure.
         */
        private const val DEFAULT_INTERVAL_SECONDS = 30
    }
}
