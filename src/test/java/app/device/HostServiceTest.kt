/*
 * Runs the host service, device commands, log upload, crash and memory file rotation, and the root
 * shell under Robolectric against a DeviceServer. For each test, RootProcessManager runs sh on a
 * script under stubs, and the original setting is restored afterwards. Most tests register through
 * DeviceCommandHandler, queue a command on the server, start the service with Robolectric, and
 * poll with waitFor until the server records a heartbeat, log line or receipt. The server's
 * collections change on its own threads, so they are read through locked, which retries on
 * ConcurrentModificationException. The pending-command tests call DeviceApiClient's local record
 * methods directly.
 */
package app.device

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.control.RunSessionTask
import app.dranorel.AccountScreen
import app.dranorel.Snapshot as AppSettings
import app.input.tap.RootProcessManager
import app.license.DeviceCommandHandler
import app.script.ReportCallback
import app.script.ScriptEntries
import app.script.ScriptManager
import app.update.HotUpdateManager
import app.update.HotUpdateStore
import app.update.RuntimeLoader
import app.storage.SharedStorage
import com.ixrelor.android.service.DalbeRaService
import com.ixrelor.android.settings.FloatingSettingsActivity
import diagnostics.CrashHandler
import diagnostics.LogTagResolver
import diagnostics.Logger
import diagnostics.MemoryMonitor
import diagnostics.LogContext
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.DeviceServer

/** The host service and logs run as the app runs them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HostServiceTest {
    private lateinit var server: DeviceServer
    private lateinit var app: Context
    /**
     * Null until startService runs; tearDown destroys only a service that was actually started.
     */
    private var service: ServiceController<DalbeRaService>? = null
    /**
     * RootProcessManager.shellCommand is global state, so its value before the test is kept here
     * for tearDown to restore.
     */
    private var defaultRootShell = emptyList<String>()

    @Before
    fun setUp() {
        defaultRootShell = RootProcessManager.shellCommand
        // Root sessions now run sh on the script under stubs instead of the system shell.
        RootProcessManager.shellCommand = listOf("sh", "stubs/rootshell/su")
        server = DeviceServer().start()
        app = RuntimeEnvironment.getApplication()
        // check stops the setup unless shared storage lies under external storage, where the
        // config and crash files are later read.
        check(SharedStorage.requirePaths(app).root.startsWith(Environment.getExternalStorageDirectory()))
        ServerSettings.setBaseUrl(app, server.baseUrl)
        // Clears any stored pending command, so each test starts without one.
        DeviceApiClient(app).clearPendingCommand()
    }

    @After
    fun tearDown() {
        service?.destroy()
        server.close()
        // Restored last so later tests see the original shell command.
        RootProcessManager.shellCommand = defaultRootShell
    }

    @Test
    fun serviceRunsInForegroundAndSendsHeartbeatsWithStatus() {
        // The settings are saved before registering, so the heartbeat's deviceName and deviceGroup
        // come from them.
        AccountScreen.INSTANCE.saveSettings(app, AppSettings("", "", "柜台一号", "一组", "INFO"))
        val deviceId = register()
        val running = startService()
        assertNotNull(shadowOf(running).lastForegroundNotification)
        // The service's own heartbeat must reach the server, matched by this device's id.
        val beat = waitFor("heartbeat") { locked { server.heartbeats.lastOrNull { it.deviceId == deviceId } } }
        assertEquals("柜台一号", beat.fields.getString("deviceName"))
        assertEquals("一组", beat.fields.getString("deviceGroup"))
        listOf("runtimeStatus", "scriptStatus", "networkStatus").forEach { assertTrue(beat.fields.getString(it).isNotBlank()) }
        // lastHeartbeatAt stays blank until the poller has finished a heartbeat, so a non-blank
        // value means one completed.
        waitFor("poller status") { HeartbeatManager.status.get().lastHeartbeatAt.takeIf(String::isNotBlank) }
        assertEquals(deviceId, HeartbeatManager.status.get().deviceId)
        // runtimeStatus only starts with storageReady once the service has prepared the runtime.
        waitFor("runtime prepared") { DalbeRaService.runtimeStatus.get().takeIf { it.startsWith("storageReady") } }
        // The debug screen shows the poller's status.
        val debug = Robolectric.buildActivity(FloatingSettingsActivity::class.java).setup().get()
        // texts walks the whole view tree, so the status line is found wherever it sits.
        val line = texts(debug.window.decorView).firstOrNull { it.startsWith("心跳状态: ") }
        assertEquals("心跳状态: ${HeartbeatManager.status.get().pollerStatus}", line)
    }

    @Test
    fun queuedCommandIsAppliedAndItsReceiptReachesTheServer() {
        // Payload key loopCount; the saved config names it loop_count.
        val receipt = receiptOf("APPLY_SCRIPT_CONFIG", JSONObject().put("loopCount", "25"))
        assertEquals(receipt.resultMessage, "SUCCEEDED", receipt.status)
        val config = File(SharedStorage.requirePaths(app).config, "config.txt").readText()
        assertEquals("25", JSONObject(config).getString("loop_count"))
        // The probe returns null until the record is gone, because waitFor treats null as not yet.
        waitFor("pending cleared") { if (DeviceApiClient(app).loadPendingCommand() == null) true else null }
        // The command's INFO lines reach the server under its id and tag.
        waitFor("command log") { locked { server.logs.firstOrNull { it.commandId == receipt.commandId && it.level == "INFO" && it.tag == "device-command" } } }
    }

    @Test
    fun failingCommandIsReportedFailed() {
        // An unknown field fails the command, and its result message names the field.
        val receipt = receiptOf("APPLY_SCRIPT_CONFIG", JSONObject().put("noSuchField", "1"))
        assertEquals("FAILED", receipt.status)
        assertTrue(receipt.resultMessage, receipt.resultMessage.contains("noSuchField"))
    }

    @Test
    fun applyAndRestartSavesTheConfigAndRestartsTheScript() {
        // The route value is saved under route_name, then the script restarts.
        val receipt = receiptOf("APPLY_SCRIPT_CONFIG_AND_RESTART", JSONObject().put("route", "西线"))
        assertEquals(receipt.resultMessage, "SUCCEEDED", receipt.status)
        assertEquals("西线", JSONObject(File(SharedStorage.requirePaths(app).config, "config.txt").readText()).getString("route_name"))
        // The restarted script stops at the licence check, which the stand-in always refuses.
        waitFor("restart ended") { if (ScriptManager.starting.get() || ScriptManager.stopping.get()) null else true }
        // The state name is passed as the assertion message, so a failure shows the state that was
        // reached.
        assertTrue(ScriptManager.currentStatus().state.name, ScriptManager.currentStatus().state.name != "RUNNING")
    }

    @Test
    fun commandDeliveredWithARunSessionHeartbeatGetsItsReceipt() {
        // The first heartbeat of a run session, as an authorized start sends it.
        val receipt = receiptOf("APPLY_SCRIPT_CONFIG", JSONObject().put("loopCount", "7")) { deviceId ->
            RunSessionTask(DeviceApiClient(server.baseUrl), ScriptStartRequest(deviceId, "run-1"), DeviceIdentityStore(app)).start()
        }
        // The receipt arrives even though the command came with the run session's heartbeat rather
        // than the service's.
        assertEquals(receipt.resultMessage, "SUCCEEDED", receipt.status)
    }

    @Test
    fun queuedDropRunIsFinishedWithItsReceipt() {
        // The drop run starts behind the licence check; the refusal ends it and the receipt says so.
        val receipt = receiptOf("EXECUTE_QUEUED_DROP", JSONObject().put("note", "丢货"))
        // The licence refusal ends the drop run, so the receipt is FAILED with a non-empty
        // message.
        assertEquals("FAILED", receipt.status)
        assertTrue(receipt.resultMessage.isNotBlank())
        waitFor("pending cleared") { if (DeviceApiClient(app).loadPendingCommand() == null) true else null }
    }

    @Test
    fun pendingCommandSurvivesServiceRestartAndIsFinishedOnce() {
        val deviceId = register()
        // The queued command's id is what the local record and the later checks refer to.
        val commandId = server.queueCommand(deviceId, "APPLY_DROP_CONFIG", "{}")
        // The earlier service ran the command but stopped before its receipt went out.
        val command = DeviceCommand(commandId, deviceId, "APPLY_DROP_CONFIG", "{}", "DELIVERED")
        // Marked DELIVERED on the server, matching the local record that says the app already has
        // it.
        locked { server.commands.getValue(commandId).status = "DELIVERED" }
        val local = DeviceApiClient(app)
        val record = PendingCommandRecord(command, "RUNNING", 1, "", "", "", 7L, "")
        assertTrue(local.savePendingCommand(record, replacing = true))
        // Moves the stored record to TERMINAL_RECEIPT_PENDING with the result that the new service
        // must send.
        assertTrue(local.markTerminalReceiptPending(record, "SUCCEEDED", "已保存 0 项配置", ""))
        // No command is run here; the service only sends the stored receipt, and the server then
        // holds SUCCEEDED with the saved message.
        startService()
        waitFor("receipt") { locked { server.commands[commandId]?.takeIf { it.status == "SUCCEEDED" } } }
        waitFor("pending cleared") { if (local.loadPendingCommand() == null) true else null }
        assertEquals("已保存 0 项配置", locked { server.commands.getValue(commandId).resultMessage })
        // Destroyed and cleared before the second start, so tearDown does not destroy it twice.
        service?.destroy()
        service = null
        startService()
        // Two or more heartbeats for this device mean the restarted service has polled. The record
        // stays gone and the status stays SUCCEEDED, so the receipt was not applied a second time.
        waitFor("second heartbeat") { locked { server.heartbeats.count { it.deviceId == deviceId }.takeIf { it >= 2 } } }
        assertNull(local.loadPendingCommand())
        assertEquals("SUCCEEDED", locked { server.commands.getValue(commandId).status })
    }

    @Test
    fun pendingCommandIsReplacedOnlyBySameRecord() {
        val local = DeviceApiClient(app)
        val record = PendingCommandRecord(DeviceCommand(1, "a1", "APPLY_SCRIPT_CONFIG", "{}", "DELIVERED"), "RECEIVED", 0, "", "", "", 10L, "")
        assertTrue(local.savePendingCommand(record, replacing = true))
        // With replacing false, a record differing only in receivedAt counts as another record and
        // is refused.
        assertFalse(local.savePendingCommand(record.copy(receivedAt = 11L, localStatus = "RUNNING"), replacing = false))
        // A different commandId is refused the same way.
        assertFalse(local.savePendingCommand(record.copy(command = record.command.copy(commandId = 2)), replacing = false))
        // The same record with only a new localStatus is accepted and stored.
        assertTrue(local.savePendingCommand(record.copy(localStatus = "RUNNING"), replacing = false))
        assertEquals("RUNNING", local.loadPendingCommand()?.localStatus)
        // A record is already stored, so replacing true now throws instead of returning false.
        assertTrue(runCatching { local.savePendingCommand(record, replacing = true) }.isFailure)
    }

    @Test
    fun terminalReceiptPendingIsKeptForTheStoredRecordOnly() {
        val local = DeviceApiClient(app)
        val record = PendingCommandRecord(DeviceCommand(3, "a1", "APPLY_SCRIPT_CONFIG", "{}", "DELIVERED"), "RUNNING", 1, "", "", "", 20L, "")
        local.savePendingCommand(record, replacing = true)
        // receivedAt 21 does not match the stored 20, so nothing is marked.
        assertFalse(local.markTerminalReceiptPending(record.copy(receivedAt = 21L), "FAILED", "x", ""))
        // The matching record keeps its result status and message. The last argument is given but
        // not checked here.
        assertTrue(local.markTerminalReceiptPending(record, "FAILED", "配置字段无效", "IllegalArgumentException"))
        val stored = DeviceApiClient(app).loadPendingCommand()!!
        assertEquals("TERMINAL_RECEIPT_PENDING", stored.localStatus)
        assertEquals("FAILED", stored.resultStatus)
        assertEquals("配置字段无效", stored.resultMessage)
    }

    @Test
    fun dropRunIsFinishedOnce() {
        val local = DeviceApiClient(app)
        val record = PendingCommandRecord(DeviceCommand(4, "a1", "EXECUTE_QUEUED_DROP", "{}", "DELIVERED"), "WAITING_DROP", 1, "", "", "", 30L, "run-1")
        local.savePendingCommand(record, replacing = true)
        // run-2 does not match the stored run-1 and is refused.
        assertFalse(local.finishDropRun("run-2", "done", true))
        assertTrue(local.finishDropRun("run-1", "done", true))
        // The run is already finished, so this second call is refused and leaves done and
        // SUCCEEDED in place.
        assertFalse(local.finishDropRun("run-1", "again", false))
        assertEquals("SUCCEEDED", local.loadPendingCommand()?.resultStatus)
        assertEquals("done", local.loadPendingCommand()?.resultMessage)
    }

    @Test
    fun warnErrorAndCommandInfoLinesAreUploaded() {
        val deviceId = register()
        // A plain INFO line without a command context is not uploaded; the last assertion checks
        // this.
        Logger.logInfo("plain info line")
        Logger.logWarn("warn line")
        Logger.logError("net", "error line", IllegalStateException("broken"))
        // While a LogContext is set on this thread, INFO lines are uploaded with its command id
        // and tag.
        LogTagResolver.current.set(LogContext(77L, "device-command"))
        try {
            Logger.logInfo("command info line")
        } finally {
            // Cleared in finally so later log lines on this thread carry no command context.
            LogTagResolver.current.set(null)
        }
        val logs = waitFor("logs") {
            // Every message here contains " line", so the filter matches all four, and waiting for
            // three lets a wrong upload show up.
            locked { server.logs.filter { it.deviceId == deviceId && it.message.contains(" line") }.takeIf { it.size >= 3 } }
        }
        // The uploads arrive in the order they were logged: WARN, ERROR, then the command's INFO
        // line.
        assertEquals(listOf("WARN", "ERROR", "INFO"), logs.map { it.level })
        assertTrue(logs[1].message.contains("IllegalStateException: broken"))
        assertEquals("net", logs[1].tag)
        assertEquals(77L, logs[2].commandId)
        assertEquals("device-command", logs[2].tag)
        assertTrue(logs.none { it.message.contains("plain info line") })
    }

    @Test
    fun crashFilesArePrunedToTenFilesAndFiveMebibytes() {
        val crashDir = SharedStorage.requirePaths(app).crashDir
        crashDir.listFiles()?.forEach { it.delete() }
        // Twelve old files with rising modification times, so crash-0.log is the oldest.
        repeat(12) { index -> File(crashDir, "crash-$index.log").apply { writeText("old $index") }.setLastModified(1_000_000L + index) }
        val previous = Thread.UncaughtExceptionHandler { _, _ -> }
        // Calling uncaughtException directly writes a crash file and prunes the folder. The
        // previous handler does nothing, so the test thread keeps running.
        CrashHandler(app as android.app.Application, previous).uncaughtException(Thread.currentThread(), RuntimeException("boom"))
        val files = crashDir.listFiles()!!.toList()
        // 12 old files plus the new one makes 13; pruning to 10 removes the three oldest,
        // crash-0.log among them.
        assertEquals(10, files.size)
        assertTrue(files.any { it.readText().contains("RuntimeException: boom") })
        assertFalse(File(crashDir, "crash-0.log").exists())

        // Three 2 MiB files add 6 MiB, above the 5 MiB cap, so the next crash must prune by size
        // as well.
        repeat(3) { index -> File(crashDir, "big-$index.log").writeBytes(ByteArray(2 * 1024 * 1024)) }
        CrashHandler(app as android.app.Application, previous).uncaughtException(Thread.currentThread(), RuntimeException("again"))
        assertTrue(crashDir.listFiles()!!.sumOf { it.length() } <= 5L * 1024 * 1024)
    }

    @Test
    fun memorySamplesRotateAtTwoMebibytes() {
        MemoryMonitor.startBaseline(app, "test", null)
        val dir = File(app.filesDir, "memory")
        val log = File(dir, "memory-samples.log")
        // 10 bytes short of 2 MiB, so the next sample crosses the limit.
        log.writeBytes(ByteArray(2 * 1024 * 1024 - 10) { 'x'.code.toByte() })
        MemoryMonitor.sample("rotation-test", null)
        // The full file moves to memory-samples.log.1 unchanged, and the new log starts with the
        // sample's reason line.
        assertEquals(2L * 1024 * 1024 - 10, File(dir, "memory-samples.log.1").length())
        assertTrue(log.readText().startsWith("reason=rotation-test"))
    }

    @Test
    fun delayedLuaTestWatcherDispatchesOnce() {
        register()
        // triggerCount carries over from other tests, so this test counts from the current value.
        val before = DalbeRaService.triggerCount.get()
        // Asks for a delayed test 300 ms after the service starts.
        startService(Intent().putExtra(DalbeRaService.EXTRA_DELAYED_TEST_MS, 300L))
        // The dispatch reaches the licence check, which refuses it.
        waitFor("dispatch") { DalbeRaService.lastStatus.get().takeIf { it.startsWith("delayed test refused") } }
        // The alarm arriving afterwards finds nothing due.
        service!!.withIntent(Intent(app, DalbeRaService::class.java).setAction(DalbeRaService.ACTION_DELAYED_TEST_ALARM)).startCommand(0, 2)
        // Gives a second dispatch time to happen; the count must have risen by exactly one.
        Thread.sleep(1_500)
        assertEquals(before + 1, DalbeRaService.triggerCount.get())
    }

    /**
     * The runtime package as the home's startup check installs it and the next start loads it. The
     * loaded runtime outlives a test, its files do not, so a later test installs them again.
     */
    private fun ensureRuntime() {
        // Already installed files make the whole setup unnecessary.
        if (HotUpdateStore.hasCurrentRuntime(app)) return
        RuntimeLoader.initialize(app)
        // With a runtime already loaded the check also asks for a script package, which the
        // stand-in does not publish; the runtime package is staged before that.
        runCatching { HotUpdateManager.checkLaunchPackages(app, ScriptEntries.loadScriptEntry(app).scriptId, ReportCallback(0, app)) }
        // The first load reads the installed package. If a runtime is already loaded, the freshly
        // staged runtime-env is activated instead.
        if (RuntimeLoader.loadedRuntime == null) RuntimeLoader.loadInstalled(app) else HotUpdateStore.activateComponent(app, "runtime-env")
        assertNotNull(RuntimeLoader.loadedRuntime)
        assertTrue(HotUpdateStore.hasCurrentRuntime(app))
    }

    @Test
    fun rootShellRunsScriptsAndReportsTheirExitStatus() {
        // LOCK is held for the whole session, so no other user of RootProcessManager can
        // interleave.
        synchronized(RootProcessManager.LOCK) {
            assertTrue(RootProcessManager.startSession(app))
            try {
                // Passes only if the shell reports user id 0; the script's exit status becomes the
                // result.
                assertTrue(RootProcessManager.executeScript(app, "test \"$(id -u)\" = 0", 10L))
                // false exits non-zero, so the result is false.
                assertFalse(RootProcessManager.executeScript(app, "false", 10L))
                // sleep 5 is given a limit of 1 instead of 10 and reports false.
                assertFalse(RootProcessManager.executeScript(app, "sleep 5", 1L))
            } finally {
                RootProcessManager.stopSession()
            }
        }
    }

    /**
     * Queues a command for this device, lets [deliver] bring it to the app (by default the host
     * service's heartbeat) and waits for the command's receipt.
     */
    private fun receiptOf(commandType: String, payload: JSONObject, deliver: (String) -> Unit = { startService() }): DeviceServer.Command {
        ensureRuntime()
        val deviceId = register()
        val commandId = server.queueCommand(deviceId, commandType, payload.toString())
        deliver(deviceId)
        // Waits until the server holds either final status for this command.
        return waitFor("receipt") { locked { server.commands[commandId]?.takeIf { it.status in setOf("SUCCEEDED", "FAILED") } } }
    }

    private fun register(): String {
        val store = DeviceIdentityStore(app)
        // Registers through the command handler with a client on the server's URL and returns the
        // device id it gets back.
        return DeviceCommandHandler(app, store).register(DeviceApiClient(server.baseUrl)).deviceId
    }

    private fun startService(intent: Intent = Intent()): DalbeRaService {
        val controller = Robolectric.buildService(DalbeRaService::class.java, intent.setClass(app, DalbeRaService::class.java))
        // Kept so tearDown and the restart test can destroy it.
        service = controller
        // create runs before startCommand, with start id 1, as the system would deliver them.
        return controller.create().startCommand(0, 1).get()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Reads the stand-in's state while it is not being changed. */
    private fun <T> locked(read: () -> T): T {
        // Retries until one read finishes without the server changing the collection underneath
        // it.
        while (true) {
            try {
                return read()
            } catch (_: ConcurrentModificationException) {
            }
        }
    }

    private fun <T : Any> waitFor(what: String, timeoutMs: Long = 20_000, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // The first non-null probe result is returned.
            probe()?.let { return it }
            // Idling the main looper runs work the service posted there between probes.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // The failure includes the poller's and the service's last status to show where things
        // stopped.
        throw AssertionError("timed out waiting for $what; poller=${HeartbeatManager.status.get()}, service=${DalbeRaService.lastStatus.get()}")
    }
}
