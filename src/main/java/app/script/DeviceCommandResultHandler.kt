package app.script

import android.content.Context
import app.device.DeviceApiClient
import app.device.DeviceCommand
import app.device.DeviceHeartbeatResult
import app.device.HeartbeatManager
import app.device.HeartbeatResponse
import app.device.PendingCommandRecord
import app.license.ScriptConfigLoader
import app.update.RuntimeLoader
import com.ixrelor.core.api.CommandPhase
import com.ixrelor.core.api.ConfigurationCommand
import com.ixrelor.core.api.ConfigurationCommandHost
import com.ixrelor.core.api.DeviceBusiness
import com.ixrelor.core.api.ScriptFlow
import diagnostics.LogTagResolver
import diagnostics.Logger
import diagnostics.LogContext
import java.util.UUID
import org.json.JSONObject

/**
 * Server commands delivered by heartbeats. A command is kept as the one pending command (so it
 * outlives the service), applied through the runtime's [DeviceBusiness.applyConfiguration] with a
 * host that saves the script configuration and restarts the script, and finished once: its final
 * receipt is stored as TERMINAL_RECEIPT_PENDING before it is sent, and the record is cleared only
 * after the server has it.
 */
object DeviceCommandResultHandler {
    private const val QUEUED_DROP = "EXECUTE_QUEUED_DROP"
    private const val RESTART_TIMEOUT_MS = 180_000L

    /** The first session heartbeat of a script run: its lease goes to the poller at once. */
    fun handle(heartbeat: HeartbeatResponse, context: Context) {
        HeartbeatManager.updateStatus(
            statusMessage = "session ${heartbeat.status}",
            timeoutSeconds = heartbeat.effectiveTimeoutSeconds,
        )
        HeartbeatManager.wakeHeartbeat(context)
    }

    /**
     * Stores the command a device heartbeat delivered and starts its run. A command delivered
     * while another one is still being finished is refused with a FAILED receipt.
     */
    fun receive(context: Context, apiClient: DeviceApiClient, result: DeviceHeartbeatResult) {
        val command = result.command ?: return
        val local = DeviceApiClient(context)
        val stored = local.loadPendingCommand()
        when {
            stored == null -> {
                local.savePendingCommand(
                    PendingCommandRecord(
                        command = command,
                        localStatus = "RECEIVED",
                        attemptCount = 0,
                        resultStatus = "",
                        resultMessage = "",
                        lastError = "",
                        receivedAt = System.currentTimeMillis(),
                        dropRunId = "",
                    ),
                    replacing = true,
                )
                commandLog(command, "INFO", "Command received: ${command.commandType}")
                runCatching { reportProgress(apiClient, command, CommandPhase.RECEIVED) }
            }
            stored.command.commandId != command.commandId -> {
                apiClient.reportCommandReceipt(command, "FAILED", "上一条命令尚未完成：${stored.command.commandId}")
                return
            }
        }
        HeartbeatManager.dispatchCommand(context, apiClient, command)
    }

    /**
     * Takes the stored record of [command] one step further: runs it when received (again when a
     * run was interrupted), waits for a queued drop's run, and sends the final receipt. Returns
     * the record still stored, or null once the command is finished or was replaced.
     */
    fun execute(context: Context, apiClient: DeviceApiClient, command: DeviceCommand): PendingCommandRecord? =
        // Everything logged while the command runs carries its id, so those lines are uploaded.
        withCommandLogs(command) { executeStep(context, apiClient, command) }

    private fun executeStep(context: Context, apiClient: DeviceApiClient, command: DeviceCommand): PendingCommandRecord? {
        val local = DeviceApiClient(context)
        var record = local.loadPendingCommand()?.takeIf { it.command.commandId == command.commandId } ?: return null
        if (record.localStatus == "WAITING_DROP") {
            // A drop run that no longer exists (the process ended with it) will never report.
            if (dropRunAlive()) return record
            local.finishDropRun(record.dropRunId, "丢货运行已中断", false)
            record = local.loadPendingCommand() ?: return null
        }
        if (record.localStatus == "TERMINAL_RECEIPT_PENDING") return sendTerminalReceipt(local, apiClient, record)
        val resumed = record.localStatus == "RUNNING"
        record = record.copy(localStatus = "RUNNING", attemptCount = record.attemptCount + 1)
        if (!local.savePendingCommand(record, replacing = false)) return null
        runCatching { reportProgress(apiClient, command, if (resumed) CommandPhase.RESUMED else CommandPhase.RUNNING) }
        val outcome = runCatching {
            val business = RuntimeLoader.loadedRuntime?.environment?.deviceBusiness()
                ?: error("运行环境尚未安装")
            val host = CommandHost(context, command.payload)
            if (command.commandType == QUEUED_DROP) {
                business.applyConfiguration(ConfigurationCommand.APPLY_DROP_CONFIG, host)
                    .also { check(it.success) { it.message } }
                return startDropRun(context, local, record)
            }
            business.applyConfiguration(ConfigurationCommand.valueOf(command.commandType), host)
        }
        val status = if (outcome.getOrNull()?.success == true) "SUCCEEDED" else "FAILED"
        val message = outcome.fold(
            onSuccess = { it.message },
            onFailure = { it.message ?: it.javaClass.simpleName },
        )
        val error = outcome.exceptionOrNull()?.let { "${it.javaClass.simpleName}: ${it.message ?: "unknown"}" }.orEmpty()
        commandLog(command, if (status == "SUCCEEDED") "INFO" else "WARN", "Command $status: $message")
        if (!local.markTerminalReceiptPending(record, status, message.take(1_000), error)) return null
        return sendTerminalReceipt(local, apiClient, local.loadPendingCommand() ?: return null)
    }

    /**
     * Sends the stored final receipt; once the server has it the command is saved as completed
     * and the record cleared, otherwise the error is kept and the next heartbeat tries again.
     */
    private fun sendTerminalReceipt(
        local: DeviceApiClient,
        apiClient: DeviceApiClient,
        record: PendingCommandRecord,
    ): PendingCommandRecord? {
        return try {
            apiClient.reportCommandReceipt(record.command, record.resultStatus, record.resultMessage)
            local.saveCompletedCommand(record, record.resultStatus, record.resultMessage)
            local.clearPendingCommandIfMatches(record)
            commandLog(record.command, "INFO", "Command receipt sent: ${record.resultStatus}")
            null
        } catch (error: Exception) {
            val failed = record.copy(lastError = "${error.javaClass.simpleName}: ${error.message ?: "unknown"}")
            if (local.savePendingCommand(failed, replacing = false)) failed else null
        }
    }

    /** Marks the record WAITING_DROP under a new run id and starts the drop run of the script. */
    private fun startDropRun(context: Context, local: DeviceApiClient, record: PendingCommandRecord): PendingCommandRecord? {
        val runId = UUID.randomUUID().toString()
        val waiting = record.copy(localStatus = "WAITING_DROP", dropRunId = runId)
        if (!local.savePendingCommand(waiting, replacing = false)) return null
        try {
            ScriptManager.launchScript(context, runId)
        } catch (error: Exception) {
            local.finishDropRun(runId, error.message ?: error.javaClass.simpleName, false)
        }
        return local.loadPendingCommand()
    }

    private fun dropRunAlive(): Boolean =
        ScriptManager.starting.get() || ScriptManager.stopping.get() ||
            ScriptManager.currentStatus().state == ScriptState.RUNNING

    private fun reportProgress(apiClient: DeviceApiClient, command: DeviceCommand, phase: CommandPhase) {
        val business = RuntimeLoader.loadedRuntime?.environment?.deviceBusiness()
        val progress = business?.progress(phase, command.commandType, "")
        apiClient.reportCommandReceipt(command, progress?.status ?: phase.name, progress?.message ?: phase.name)
    }

    /** Logs under the command's id and tag, so the line is uploaded with them. */
    private fun commandLog(command: DeviceCommand, level: String, message: String) = withCommandLogs(command) {
        if (level == "INFO") Logger.logInfoWithModule("", message) else Logger.logWarnWithModule("", message)
    }

    private fun <T> withCommandLogs(command: DeviceCommand, block: () -> T): T {
        val previous = LogTagResolver.current.get()
        LogTagResolver.current.set(LogContext(command.commandId, "device-command"))
        try {
            return block()
        } finally {
            LogTagResolver.current.set(previous)
        }
    }

    /**
     * Saves the command's values (a JSON object of field id to value) into the script
     * configuration, and restarts the script when the command asks for it.
     */
    private class CommandHost(private val context: Context, private val payload: String) : ConfigurationCommandHost {
        override fun saveConfiguration(): Int {
            val json = if (payload.isBlank()) JSONObject() else JSONObject(payload)
            val values = LinkedHashMap<String, String>()
            json.keys().forEach { key -> values[key] = json.get(key).toString() }
            val schema = ScriptConfigLoader.loadScriptConfig(context).fields
            return ScriptConfigStore.writeConfig(context, values, schema)
        }

        @Throws(InterruptedException::class)
        override fun restartScript() {
            ScriptManager.handleCommand(ScriptFlow.Command.RESTART, context.applicationContext)
            // The restart has finished once no stop is in progress and the new start has ended or
            // reached its confirmed execution, where an authorized start stays for the whole run.
            val deadline = System.currentTimeMillis() + RESTART_TIMEOUT_MS
            while (ScriptManager.stopping.get() || (ScriptManager.starting.get() && !ScriptManager.currentStatus().executionConfirmed)) {
                check(System.currentTimeMillis() < deadline) { "脚本重启超时" }
                Thread.sleep(100L)
            }
        }
    }
}
