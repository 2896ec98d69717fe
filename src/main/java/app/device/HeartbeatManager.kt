package app.device

import android.content.Context
import app.clock.Timestamps
import app.control.BackgroundTask
import app.dranorel.AccountScreen
import app.input.tap.NetworkProbe
import app.license.DeviceCommandHandler
import app.script.DeviceCommandResultHandler
import app.script.ScriptManager
import app.update.HotUpdateManager
import app.update.RuntimeLoader
import com.ixrelor.core.api.HeartbeatFields
import diagnostics.Logger
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The host service's device poller: registers the device, sends a heartbeat with the runtime,
 * script and network status, name and group, hands a delivered command to
 * [DeviceCommandResultHandler] and waits the interval the server asks for, or until woken.
 */
object HeartbeatManager {
    private const val DEFAULT_INTERVAL_SECONDS = 30
    private const val RETRY_INTERVAL_SECONDS = 10
    private const val UPDATE_CHECK_INTERVAL_MS = 30L * 60L * 1000L
    private const val PREFS = "freeman_heartbeat"
    private const val KEY_RUN_SESSION_ID = "run_session_id"

    /** The poller's last state, shown on the debug screen. */
    val status = AtomicReference(HeartbeatSnapshot())

    /** Set while a delivered command is run and its receipt sent; one at a time. */
    val sending = AtomicBoolean(false)

    private val wake = Semaphore(0)
    private val loopThread = AtomicReference<Thread?>(null)
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var lastUpdateCheckAt = 0L

    /** Starts the poller thread unless one is running. */
    fun start(context: Context) {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        val thread = Thread({ runLoop(applicationContext) }, "freeman-heartbeat")
        thread.isDaemon = true
        if (loopThread.compareAndSet(null, thread)) {
            updateStatus(statusMessage = "starting")
            thread.start()
        }
    }

    fun stop() {
        loopThread.getAndSet(null)?.let {
            it.interrupt()
            updateStatus(statusMessage = "stopped")
        }
    }

    /** Restarts the poller, for example after the server address changed. */
    fun restart(context: Context) {
        stop()
        start(context)
    }

    /** Sends the next heartbeat now; starts the poller if it is not running. */
    fun wakeHeartbeat(context: Context) {
        if (loopThread.get() == null) start(context) else wake.release()
    }

    /**
     * Merges the given values into [status]; a null keeps the current value. The script's status
     * message is the poller status, its diagnostic the last transport note, and its reason code
     * (or the session timeout it was granted) the last server action.
     */
    fun updateStatus(
        statusMessage: String? = null,
        timeoutSeconds: Int? = null,
        transportDiagnostic: String? = null,
        reasonCode: String? = null,
        deviceId: String? = null,
        registered: Boolean? = null,
        authorized: Boolean? = null,
        licenseKey: String? = null,
        lastHeartbeatAt: String? = null,
        lastCommandId: String? = null,
        lastCommandType: String? = null,
        localPendingStatus: String? = null,
        localPendingAttempts: Int? = null,
        lastReceiptStatus: String? = null,
        lastReceiptMessage: String? = null,
    ) {
        status.updateAndGet(
            DeviceStatusMerger(
                statusMessage,
                deviceId,
                registered,
                authorized,
                licenseKey,
                lastHeartbeatAt,
                reasonCode ?: timeoutSeconds?.let { "session timeout ${it}s" },
                transportDiagnostic,
                lastCommandId,
                lastCommandType,
                localPendingStatus,
                localPendingAttempts,
                lastReceiptStatus,
                lastReceiptMessage,
            ),
        )
    }

    /**
     * Runs [command] (already stored as the pending command) and sends its receipt, tells
     * [callback] how it ended, then wakes the poller so the next heartbeat reports the new state.
     * Runs on the command thread BackgroundTask kind 2 starts while [sending] is held.
     */
    fun runCommand(apiClient: DeviceApiClient, command: DeviceCommand, callback: CommandCallback) {
        val context = checkNotNull(appContext) { "heartbeat not started" }
        // A failure here leaves the stored record for the next heartbeat to take up again.
        val record = try {
            DeviceCommandResultHandler.execute(context, apiClient, command)
        } catch (error: Exception) {
            Logger.logErrorWithCause("Device command ${command.commandId} failed", error)
            DeviceApiClient(context).loadPendingCommand()
        }
        callback.onCommandFinished(record)
        wake.release()
    }

    /** Starts the stored command's run on its own thread unless one is already running. */
    fun dispatchCommand(context: Context, apiClient: DeviceApiClient, command: DeviceCommand) {
        appContext = context.applicationContext
        if (!sending.compareAndSet(false, true)) return
        val callback = CommandCallback { record ->
            updateStatus(
                lastCommandId = command.commandId.toString(),
                lastCommandType = command.commandType,
                localPendingStatus = record?.localStatus ?: "DONE",
                localPendingAttempts = record?.attemptCount,
                lastReceiptStatus = record?.resultStatus,
                lastReceiptMessage = record?.resultMessage,
            )
        }
        try {
            Thread(BackgroundTask(apiClient, command, callback, 2), "freeman-device-command").start()
        } catch (error: Throwable) {
            sending.set(false)
            throw error
        }
    }

    /**
     * Forgets the run session the heartbeat reports; [wakeNow] sends the next heartbeat at once so
     * the server learns the run ended.
     */
    fun clearStoredSessionId(wakeNow: Boolean) {
        val context = appContext ?: return
        prefs(context).edit().remove(KEY_RUN_SESSION_ID).apply()
        if (wakeNow) wakeHeartbeat(context)
    }

    private fun runLoop(context: Context) {
        val self = Thread.currentThread()
        try {
            while (loopThread.get() === self && !self.isInterrupted) {
                val intervalSeconds = try {
                    heartbeatOnce(context)
                } catch (interrupted: InterruptedException) {
                    break
                } catch (error: Throwable) {
                    val message = "${error.javaClass.simpleName}: ${error.message ?: "unknown"}"
                    updateStatus(statusMessage = "heartbeat failed", transportDiagnostic = message)
                    Logger.logWarnWithModule("heartbeat", "Device heartbeat failed: $message")
                    RETRY_INTERVAL_SECONDS
                }
                updateStatus(statusMessage = "waiting ${intervalSeconds}s")
                // Extra wake-ups that piled up during the heartbeat count as one.
                AwaitCallback(0, wake).invoke(intervalSeconds * 1000L)
                wake.drainPermits()
            }
        } catch (interrupted: InterruptedException) {
        } finally {
            loopThread.compareAndSet(self, null)
        }
    }

    /** One heartbeat round; returns the seconds until the next one. */
    private fun heartbeatOnce(context: Context): Int {
        val apiClient = DeviceApiClient(ServerSettings.getBaseUrl(context))
        val store = DeviceIdentityStore(context)
        updateStatus(statusMessage = "registering")
        val registration = DeviceCommandHandler(context, store).register(apiClient)
        updateStatus(
            deviceId = registration.deviceId,
            registered = registration.registered,
            authorized = registration.authorized,
            licenseKey = registration.licenseKey,
        )
        // A command left by an earlier service or run is finished before anything new arrives.
        DeviceApiClient(context).loadPendingCommand()?.let { dispatchCommand(context, apiClient, it.command) }
        val settings = AccountScreen.INSTANCE.loadSettings(context)
        val fields = heartbeatFields(settings.deviceName, settings.deviceGroup)
        updateStatus(statusMessage = "sending heartbeat")
        val result = apiClient.sendHeartbeat(
            DeviceHeartbeatRequest(
                deviceId = registration.deviceId,
                runSessionId = runSessionId(context),
                runtimeStatus = fields.runtimeStatus,
                scriptStatus = fields.scriptStatus,
                networkStatus = fields.networkStatus,
                deviceName = fields.deviceName,
                deviceGroup = fields.deviceGroup,
            ),
        )
        store.saveLicense(result.licenseKey, true, result.authorized)
        updateStatus(
            statusMessage = "heartbeat ok",
            transportDiagnostic = "",
            reasonCode = result.action,
            authorized = result.authorized,
            licenseKey = result.licenseKey,
            lastHeartbeatAt = Timestamps.formatNow(),
        )
        DeviceCommandResultHandler.receive(context, apiClient, result)
        checkUpdatesWhenDue(context, apiClient, registration.deviceId)
        return result.nextHeartbeatInSeconds.takeIf { it > 0 } ?: DEFAULT_INTERVAL_SECONDS
    }

    /**
     * The runtime's own heartbeat fields, also for a run session's heartbeat; before a runtime is
     * loaded the host fills them in.
     */
    internal fun heartbeatFields(deviceName: String, deviceGroup: String): HeartbeatFields {
        val snapshot = ScriptManager.currentStatus()
        val business = RuntimeLoader.loadedRuntime?.environment?.deviceBusiness()
        return business?.heartbeat(snapshot.state.name, snapshot.executionConfirmed, deviceName, deviceGroup)
            ?: HeartbeatFields(
                runtimeStatus = "NOT_LOADED",
                scriptStatus = snapshot.state.name,
                networkStatus = networkStatus(),
                deviceName = deviceName,
                deviceGroup = deviceGroup,
            )
    }

    /** ONLINE when an interface that is up, not loopback, holds an IPv4 address. */
    private fun networkStatus(): String {
        val online = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces() ?: return "OFFLINE").any { networkInterface ->
                NetworkProbe.INTERFACE_UP(networkInterface) as Boolean &&
                    (NetworkProbe.ADDRESSES(networkInterface) as Sequence<*>).any { NetworkProbe.IPV4_ONLY(it) as Boolean }
            }
        }.getOrDefault(false)
        return if (online) "ONLINE" else "OFFLINE"
    }

    /** The current run's session, else the one stored from the last run until it is cleared. */
    private fun runSessionId(context: Context): String {
        val current = ScriptManager.currentStatus().runSessionId
        val prefs = prefs(context)
        if (current.isNotBlank()) {
            prefs.edit().putString(KEY_RUN_SESSION_ID, current).apply()
            return current
        }
        return prefs.getString(KEY_RUN_SESSION_ID, "").orEmpty()
    }

    /** The background update check (BackgroundTask kind 6), at start and then every 30 minutes. */
    private fun checkUpdatesWhenDue(context: Context, apiClient: DeviceApiClient, deviceId: String) {
        val now = System.currentTimeMillis()
        if (lastUpdateCheckAt != 0L && now - lastUpdateCheckAt < UPDATE_CHECK_INTERVAL_MS) return
        if (!HotUpdateManager.checking.compareAndSet(false, true)) return
        lastUpdateCheckAt = now
        Thread(BackgroundTask(context, apiClient, deviceId), "freeman-update-check").start()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
