/*
 * Drives script starts, stops, pauses, restarts and native runs under Robolectric against a local
 * DeviceServer, with one runtime package held in RuntimeLoader. setUp resets ScriptManager's
 * shared fields and loads the runtime if none is loaded. installScript publishes and activates a
 * script-main package, and startRun prepares NativeBridge, applies START and runs
 * NativeRuntime.executeScript on its own thread. recordFlowResults swaps in a runtime whose
 * ScriptFlow keeps every reported result. Polling idles the main looper between probes, since
 * state and overlay updates are posted there.
 */
package app.script

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import app.control.BackgroundTask
import app.device.DeviceApiClient
import app.device.DeviceIdentityStore
import app.device.ServerSettings
import app.input.tap.RootProcessManager
import app.license.DeviceCommandHandler
import app.storage.SharedStorage
import app.update.HotUpdateManager
import app.update.HotUpdateStore
import app.update.LoadedRuntime
import app.update.RuntimeLoader
import com.ixrelor.android.bridge.NativeBridge
import com.ixrelor.core.api.RuntimeEnvironment as Runtime
import com.ixrelor.core.api.ScriptFlow
import R.FloatingController
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.server.DeviceServer
import stubs.server.UpdatePackages

/**
 * A start is refused at the licence; the run itself is tried behind that check, as
 * the code past authorizeAndPrepare runs it, on the native engine stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ScriptRunTest {
    private lateinit var server: DeviceServer
    private lateinit var app: Context
    /**
     * Set only by startRun; tearDown joins it after stopping the bridge, so a looping script must
     * return once the engine stops.
     */
    private var runThread: Thread? = null

    @Before
    fun setUp() {
        // The root shell command is a script path relative to the working directory, opened with
        // sh.
        RootProcessManager.shellCommand = listOf("sh", "stubs/rootshell/su")
        server = DeviceServer().start()
        app = RuntimeEnvironment.getApplication()
        ServerSettings.setBaseUrl(app, server.baseUrl)
        // ScriptManager keeps its state in fields that outlive a test, so each is reset: a new
        // generation, no lease, no start latch, a stop latch already at zero so awaiting it
        // returns at once, and both in-flight flags off.
        ScriptManager.generation.incrementAndGet()
        ScriptManager.heartbeat = null
        ScriptManager.startLatch = null
        ScriptManager.stopLatch = CountDownLatch(0)
        ScriptManager.starting.set(false)
        ScriptManager.stopping.set(false)
        ScriptManager.state.set(Snapshot(ScriptState.IDLE, "waiting", "not updated", null))
        // Loads only when no runtime is loaded; after tearDown clears it, the next test loads it
        // again.
        ensureRuntime()
    }

    @After
    fun tearDown() {
        // Stopping the native engine ends the script's endless sleep loop, which lets the run
        // thread finish within the join.
        NativeBridge.stopGuarded()
        runThread?.join(5_000)
        // Like a new process, the next test starts without a runtime package loaded.
        setLoadedRuntime(null)
        server.close()
    }

    @Test
    fun startIsRefusedAtTheLicenceWithTheTranslatedReason() {
        // Recording must wrap the flow before the command, or the START result is missed.
        val results = recordFlowResults()
        FloatingScriptManager.handleCommand(ScriptFlow.Command.START, app, true)
        // A refused start publishes FAILED and then settles to IDLE, so the wait needs both the
        // flag cleared and the IDLE state.
        waitFor("start ended") { !ScriptManager.starting.get() && ScriptManager.currentStatus().state == ScriptState.IDLE }
        assertEquals(ScriptFlow.Event.START, results.first().first)
        assertEquals(ScriptFlow.Event.FAILED to "当前设备没有有效授权", results.last())
        // The engine never ran, so nothing confirmed execution.
        assertFalse(ScriptManager.currentStatus().executionConfirmed)
    }

    @Test
    fun scriptRunsWithItsConfigAndStopsAfterTheEnginesStoppedEvent() {
        // LOOP sets the speed factor from the loopCount config, defaulting to "1" when the key is
        // absent.
        installScript(SOURCE, "lua/old/main.lua", LOOP.toByteArray())
        // Stored under the schema's key; the run gets it under the field id, with no page parsed
        // since the process started.
        ScriptConfigStore.writeConfig(app, linkedMapOf("loopCount" to "3"), mapOf("loopCount" to "loop_count"))
        startRun()
        // The stored "3" goes through tonumber into setSpeed, so a factor of exactly 3.0 shows the
        // config reached the script rather than the default 1.
        waitFor("config reached the script") { SpeedStateStore.getSpeedFactor() == 3.0f }
        ScriptManager.handleCommand(ScriptFlow.Command.STOP, null)
        // STOP moves the manager to STOPPED before the run thread returns; the native snapshot is
        // checked only after the join.
        waitFor("stopped") { ScriptManager.currentStatus().state == ScriptState.STOPPED }
        assertEquals("stopped", NativeBridge.lastEvent().event)
        runThread!!.join(5_000)
        assertEquals("stopped", NativeRuntime.lastSnapshot.get().status)
    }

    @Test
    fun pauseAndResumeHoldAndContinueAConfirmedRun() {
        installScript(SOURCE, "lua/old/main.lua", LOOP.toByteArray())
        startRun()
        // An authorized start stays in flight for the whole run, which the engine has confirmed.
        ScriptManager.starting.set(true)
        ScriptManager.state.set(ScriptManager.currentStatus().copy(executionConfirmed = true))
        // PAUSE changes both the manager state and the native engine, whose memory sample status
        // reports the paused flag.
        ScriptManager.handleCommand(ScriptFlow.Command.PAUSE, null)
        assertEquals(ScriptState.PAUSED, ScriptManager.currentStatus().state)
        assertTrue(NativeBridge.getMemorySampleStatus(false, false).contains("paused=true"))
        // RESUME takes a context and returns the state to RUNNING while clearing the native paused
        // flag.
        ScriptManager.handleCommand(ScriptFlow.Command.RESUME, app, true)
        assertEquals(ScriptState.RUNNING, ScriptManager.currentStatus().state)
        assertTrue(NativeBridge.getMemorySampleStatus(false, false).contains("paused=false"))
    }

    @Test
    fun restartStopsTheRunAndStartsTheScriptAgain() {
        installScript(SOURCE, "lua/old/main.lua", LOOP.toByteArray())
        val results = recordFlowResults()
        startRun()
        ScriptManager.handleCommand(ScriptFlow.Command.RESTART, app)
        // The five results are START from startRun, RESTARTING, RESTART_COMPLETED, the new START
        // and its FAILED, so positions 1 to 3 hold the restart sequence.
        waitFor("restarted start ended") { results.size >= 5 && !ScriptManager.starting.get() && !ScriptManager.stopping.get() }
        val events = results.map { it.first }
        assertEquals(events.toString(), listOf(ScriptFlow.Event.RESTARTING, ScriptFlow.Event.RESTART_COMPLETED, ScriptFlow.Event.START), events.subList(1, 4))
        // The new start stops at the licence check, which the stand-in always refuses.
        assertEquals(ScriptFlow.Event.FAILED to "当前设备没有有效授权", results.last())
    }

    @Test
    fun stopDuringTheLicenceCheckSettlesWhenTheStartEnds() {
        // A loopback socket with a backlog of one that never answers keeps the start's licence
        // request waiting; soTimeout bounds accept to 10 seconds.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            silent.soTimeout = 10_000
            ServerSettings.setBaseUrl(app, "http://127.0.0.1:${silent.localPort}")
            FloatingScriptManager.handleCommand(ScriptFlow.Command.START, app, true)
            // accept returns once the start has connected, so both STOPs arrive while the start is
            // blocked; closing the connection then ends its request.
            silent.accept().use {
                // The start waits for the server's answer while the STOP comes in, then a second
                // one, which supersedes the stop in flight.
                ScriptManager.handleCommand(ScriptFlow.Command.STOP, null)
                ScriptManager.handleCommand(ScriptFlow.Command.STOP, null)
            }
        }
        waitFor("stop settled") { !ScriptManager.stopping.get() && !ScriptManager.starting.get() }
        // After the stop settles, a new START must be able to begin, which the starting flag shows
        // right after the command.
        FloatingScriptManager.handleCommand(ScriptFlow.Command.START, app, true)
        assertTrue(ScriptManager.starting.get())
        waitFor("start ended") { !ScriptManager.starting.get() }
    }

    @Test
    fun dropRunPreludeRequiresItsModuleFromTheScriptPackage() {
        // The entry only sets a variable; the drop prelude must load the extra
        // queuedDropResult.lua module from the same package.
        installScript(SOURCE, "lua/old/main.lua", "x = 1\n".toByteArray(), "queuedDropResult.lua" to UpdatePackages.QUEUED_DROP_RESULT.toByteArray())
        prepareEngine()
        // Passing a drop id makes the run begin with the prelude; the status check prints the
        // error message on failure.
        val snapshot = NativeRuntime.executeScript(app, 5_000, requestedDropId = "drop-1")
        assertEquals(snapshot.errorMessage, "ok", snapshot.status)
    }

    @Test
    fun scriptToastAndDialogShowOnTheFloatingWindow() {
        // Overlays can be drawn only with the permission granted, and the floating bar must be
        // shown for the toast and dialog to attach to it.
        ShadowSettings.setCanDrawOverlays(true)
        FloatingController.showFloatingBar(app)
        installScript(SOURCE, "lua/old/main.lua", "toast('脚本提示')\nif dialog('继续吗？', 30) then setSpeed(4) end\nwhile true do sleep(20) end\n".toByteArray())
        startRun()
        // The dialog's confirm button appears on the overlay once the script reaches dialog; it is
        // looked up by its label text.
        val confirm = waitForValue("dialog") { overlayButtons().firstOrNull { it.text.toString() == "确定" } }
        val texts = overlayTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("脚本提示", "继续吗？")))
        confirm.performClick()
        // Confirming makes dialog return true, so the script calls setSpeed(4).
        waitFor("dialog answered") { SpeedStateStore.getSpeedFactor() == 4.0f }
    }

    @Test
    fun bytecodeEntryWithoutTheLuaHeaderIsRefused() {
        // 64 bytes of 'x' lack the Lua header, so the bytecode format is refused at read time with
        // the entry path named.
        installScript(BYTECODE, "lua/old/main.luac", ByteArray(64) { 'x'.code.toByte() })
        val snapshot = NativeRuntime.executeScript(app, 5_000)
        assertEquals("asset read failed", snapshot.status)
        assertEquals("invalid Lua bytecode: lua/old/main.luac", snapshot.errorMessage)
    }

    @Test
    fun bytecodeEntryWithTheLuaHeaderIsRead() {
        // The first four bytes, 27 then 'L', 'u', 'a', form the Lua header, followed by 40 zero
        // bytes.
        val bytecode = byteArrayOf(27, 'L'.code.toByte(), 'u'.code.toByte(), 'a'.code.toByte()) + ByteArray(40)
        installScript(BYTECODE, "lua/old/main.luac", bytecode)
        // Asked for the .lua path, the resolver returns the bytecode entry's bytes unchanged.
        val read = ScriptBundleResolver.resolve(app, "main").readScriptBytes(app, "lua/old/main.lua")
        assertTrue(bytecode.contentEquals(read))
    }

    @Test
    fun entryOverEightMiBIsRefused() {
        // 8 MiB is 8,388,608 bytes, so this entry is one byte over the limit.
        installScript(SOURCE, "lua/old/main.lua", ByteArray(8 * 1024 * 1024 + 1) { ' '.code.toByte() })
        val snapshot = NativeRuntime.executeScript(app, 5_000)
        assertEquals("asset read failed", snapshot.status)
        assertEquals("Lua script is too large", snapshot.errorMessage)
    }

    @Test
    fun sessionLeaseExpiresAfterTwentyMinutesWithAuthPaused() {
        installScript(SOURCE, "lua/old/main.lua", LOOP.toByteArray())
        startRun()
        ScriptManager.state.set(ScriptManager.currentStatus().copy(executionConfirmed = true, runSessionId = "run-1"))
        // The lease starts at the current virtual clock time for the run session set just above.
        val lease = SessionLease("run-1", SystemClock.elapsedRealtime())
        ScriptManager.heartbeat = lease
        ShadowSystemClock.advanceBy(Duration.ofMinutes(19))
        // At 19 minutes the lease has not yet timed out.
        assertFalse(ScriptManager.checkHeartbeatTimeout(SystemClock.elapsedRealtime()))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // The lease watcher the native start runs beside the script.
        BackgroundTask(lease, CountDownLatch(1)).run()
        waitFor("auth paused") { ScriptManager.currentStatus().state == ScriptState.AUTH_PAUSED }
        assertEquals("授权服务器已连续 20 分钟未确认当前会话，正在停止脚本", ScriptManager.currentStatus().message)
        assertEquals("stopped", NativeBridge.lastEvent().event)
    }

    /** The run as the start begins it once authorized: engine prepared, START, native execute. */
    private fun startRun() {
        // Engine preparation must come first, since START and the native execute expect an
        // initialized, started bridge.
        prepareEngine()
        ScriptManager.applyFlowEvent(ScriptFlow.Event.START, null)
        runThread = Thread { NativeRuntime.executeScript(app, null) }.apply { start() }
        // Waits for the bridge's "started" event so later commands meet a running script.
        waitFor("engine started") { NativeBridge.lastEvent().event == "started" }
    }

    private fun prepareEngine() {
        // The engine reads scripts from the shared storage's script root.
        assertTrue(NativeBridge.setStorageDir(SharedStorage.requirePaths(app).scriptRoot.absolutePath))
        assertTrue(NativeBridge.initialize() && NativeBridge.start())
    }

    private fun ensureRuntime() {
        if (RuntimeLoader.loadedRuntime != null) return
        RuntimeLoader.initialize(app)
        // Checks the launch packages for component "main" before loading what was installed.
        HotUpdateManager.checkLaunchPackages(app, "main", ReportCallback(0, app))
        RuntimeLoader.loadInstalled(app)
    }

    /** Publishes script-main with one entry on the stand-in server and installs it as the app does. */
    private fun installScript(manifest: String, path: String, bytes: ByteArray, vararg modules: Pair<String, ByteArray>) {
        RuntimeLoader.initialize(app)
        // Each publish uses a higher version code, 101, 102 and so on, shared across tests through
        // the companion, so the update is always newer than the one installed.
        val versionCode = 100L + (++published)
        server.packages.publish("script-main", "9.$versionCode", versionCode, manifest, path, mapOf(path to bytes, *modules))
        // Registering gives the device id the update request needs.
        val deviceId = DeviceCommandHandler(app, DeviceIdentityStore(app)).register(DeviceApiClient(server.baseUrl)).deviceId
        HotUpdateManager.ensureUpdate(app, DeviceApiClient(server.baseUrl), deviceId, componentId = "script-main") { _, _ -> }
        // Activation makes the newly staged script-main package the one the run reads.
        HotUpdateStore.activateComponent(app, "script-main")
    }

    /** Wraps the loaded runtime's flow so every event the manager reports is kept. */
    private fun recordFlowResults(): List<Pair<ScriptFlow.Event, String?>> {
        val loaded = checkNotNull(RuntimeLoader.loadedRuntime)
        val flow = checkNotNull(loaded.environment.scriptFlow())
        val results = CopyOnWriteArrayList<Pair<ScriptFlow.Event, String?>>()
        // Delegates every member to the real flow and only records each result after the real one
        // is computed.
        val recording = object : ScriptFlow by flow {
            override fun result(event: ScriptFlow.Event, message: String?): ScriptFlow.Result =
                flow.result(event, message).also { results += event to message }
        }
        val environment = object : Runtime by loaded.environment {
            override fun scriptFlow(): ScriptFlow = recording
        }
        // The loaded runtime is replaced with one whose environment returns the recording flow,
        // keeping its offer and class loader.
        setLoadedRuntime(LoadedRuntime(loaded.offer, environment, loaded.classLoader))
        return results
    }

    private fun setLoadedRuntime(runtime: LoadedRuntime?) {
        // The field is set by reflection with a null receiver, so it must be static on
        // RuntimeLoader.
        RuntimeLoader::class.java.getDeclaredField("loadedRuntime").apply { isAccessible = true }.set(null, runtime)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        waitForValue(what) { if (condition()) true else null }
    }

    /** Runs the main looper, where the floating window works, until [probe] gives a value. */
    private fun <T : Any> waitForValue(what: String, probe: () -> T?): T {
        // Gives up after 20 seconds of wall time, naming the snapshot, status and last bridge
        // event.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Idling runs posted main-looper work before each probe, so UI and state updates are
            // visible to it.
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < deadline) {
                "timed out waiting for $what: ${NativeRuntime.lastSnapshot.get()}, ${ScriptManager.currentStatus()}, ${NativeBridge.lastEvent()}"
            }
            Thread.sleep(20)
        }
    }

    /**
     * Gathers every view of every window the shadow window manager holds, walking each tree depth
     * first.
     */
    private fun overlayViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views.flatMap(::allViews)

    private fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

    private fun overlayButtons(): List<Button> = overlayViews().filterIsInstance<Button>()

    /**
     * Only visible TextViews count, and Buttons are TextViews, so button labels are included.
     */
    private fun overlayTexts(): List<String> = overlayViews().filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

    companion object {
        /**
         * Counts publishes for versionCode; it is not reset between tests.
         */
        private var published = 0
        private val SOURCE = JSONObject().put("scriptFormat", "lua53-source").toString()
        private val BYTECODE = JSONObject().put("scriptFormat", "lua53-bytecode").toString()
        /**
         * Reads loopCount from the script config table the run provides, then loops forever so the
         * run lasts until stopped.
         */
        private const val LOOP = "setSpeed(tonumber(__freemanUiConfig[\"loopCount\"] or \"1\"))\n" +
            "while true do sleep(20) end\n"
    }
}
