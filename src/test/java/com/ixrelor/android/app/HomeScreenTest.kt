/*
 * Runs MainActivity under Robolectric against a local DeviceServer and drives the home screen by
 * clicking buttons found by label and filling fields found by hint. openHome loads the runtime
 * package on the first start, then opens a new home and waits until identity, alias, licence and
 * root work are idle. Waiting means idling the main looper and re-checking on a 20 ms sleep, for
 * at most 30 seconds. The root shell command is switched per test and restored afterwards, and
 * tests check the server's records and request counts as well as the screen.
 */
package com.ixrelor.android.app

import android.content.ClipboardManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.control.CheckingState
import app.control.ReadyState
import app.device.DeviceIdentityStore
import app.device.ServerSettings
import app.input.tap.RootProcessManager
import app.script.FloatingScriptManager
import app.script.ScriptState
import app.storage.SharedStorage
import app.update.RuntimeLoader
import R.FloatingController
import com.ixrelor.android.bridge.HostPlatformBridge
import com.ixrelor.android.service.DalbeRaService
import com.ixrelor.android.settings.LuaScriptConfigActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import stubs.server.DeviceServer

/** The home screen, run through MainActivity against the stand-in device server. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private lateinit var server: DeviceServer
    private lateinit var app: FreemanApplication
    /**
     * Read when the test is constructed, before any test changes it, and restored in stopServer.
     */
    private val shellCommand = RootProcessManager.shellCommand

    @Before
    fun startServer() {
        server = DeviceServer().start()
        app = RuntimeEnvironment.getApplication() as FreemanApplication
        // A failed app start would make every later check meaningless, so it is reported at once.
        check(app.startupError == null) { "app start failed: ${app.startupError}" }
        // The test application starts each test as a new process, with its own shared storage.
        check(SharedStorage.requirePaths(app).root.startsWith(Environment.getExternalStorageDirectory()))
        ServerSettings.setBaseUrl(app, server.baseUrl)
        // No root shell until a test opens the stand-in one.
        rootShell("/nonexistent/su")
    }

    @After
    fun stopServer() {
        rootShell(*shellCommand.toTypedArray())
        server.close()
    }

    @Test
    fun deviceIdIsCreatedShownAndCopied() {
        val home = openHome().get()
        val deviceId = DeviceIdentityStore(app).getDeviceId()
        // Device ids are "a" followed by 14 lowercase letters or digits, and the server must know
        // the id.
        assertTrue(deviceId, Regex("a[a-z0-9]{14}").matches(deviceId))
        assertTrue(deviceId in server.devices)
        // Clicking the device id row copies the id to the clipboard.
        view(home) { it is TextView && it.text.toString() == "设备号  $deviceId" }.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(deviceId, clip.getItemAt(0).text.toString())
        // Opening the home starts the app's background service.
        assertEquals(DalbeRaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun unreadableIdentityOffersARetry() {
        // Port 1 on loopback refuses connections, so identity setup fails before the server
        // address is restored.
        val home = openHome(waitForIdentity = false) { ServerSettings.setBaseUrl(app, "http://127.0.0.1:1") }.get()
        waitFor("identity failure") { "重新读取设备号" in texts(home) }
        assertTrue(texts(home).any { it.startsWith("设备身份初始化失败：") })
        ServerSettings.setBaseUrl(app, server.baseUrl)
        click(home, "重新读取设备号")
        // The retry counts as done only when identity is ready and the licence and alias refreshes
        // it triggers have ended.
        waitFor("identity after retry") { home.identityReady && !home.licenseStatusStarted.get() && !home.aliasRefreshInProgress.get() }
    }

    @Test
    fun activationNeedsAKeyAndShowsTheRefusal() {
        val home = openHome().get()
        click(home, "激活授权")
        // An empty key is refused locally before any request is sent.
        assertTrue(texts(home).contains("请输入授权码"))
        edit(home, "授权码").setText("NO-SUCH-KEY")
        click(home, "激活授权")
        // An unknown key is refused by the server; the device stays unauthorized and the screen
        // shows that status.
        waitFor("refusal") { texts(home).any { "授权码不存在" in it } }
        assertFalse(DeviceIdentityStore(app).isAuthorized())
        assertTrue(texts(home).contains("未授权"))
    }

    @Test
    fun bindingNeedsSixDigitsAndEntersTheGroup() {
        val home = openHome().get()
        // Five digits fail the six-digit check, so binding is refused with a prompt.
        edit(home, "6位群控码").setText("12345")
        click(home, "保存并绑定")
        assertTrue(texts(home).contains("请输入6位数字群控码"))
        bind(home)
        assertTrue(texts(home).contains("群控码 123456"))
        // The server stores the bound code for this device.
        assertEquals("123456", server.bindings.getValue(DeviceIdentityStore(app).getDeviceId()).controlCode)
    }

    @Test
    fun aliasNeedsABoundCodeThenIsSaved() {
        val home = openHome().get()
        val save = button(home, "保存别名")
        // The home keeps the button disabled until a code is bound; its action refuses as well.
        assertFalse(save.isEnabled)
        // Clicking a disabled button still runs its listener under Robolectric, so the action's
        // own check is exercised.
        save.performClick()
        idle()
        assertTrue(texts(home).contains("请先绑定群控码"))
        bind(home)
        edit(home, "设备别名").setText("一号机")
        click(home, "保存别名")
        waitFor("alias saved") { "设备别名已保存" in texts(home) }
        // The alias is saved to the server binding and kept in the field.
        assertEquals("一号机", server.bindings.getValue(DeviceIdentityStore(app).getDeviceId()).deviceName)
        assertEquals("一号机", edit(home, "设备别名").text.toString())
    }

    @Test
    fun defaultSharedCardIsBound() {
        val home = openHome().get()
        bind(home)
        click(home, "绑定默认共享卡")
        waitFor("shared card") { "默认共享卡已绑定" in texts(home) && !home.licenseStatusStarted.get() }
        // The default shared card is recorded against the device under the bound code.
        assertEquals("123456", server.defaultShared[DeviceIdentityStore(app).getDeviceId()])
    }

    @Test
    fun overlayPermissionThenFloatingBall() {
        val controller = openHome()
        val home = controller.get()
        click(home, "开启悬浮窗")
        // Without the permission the button opens the system overlay permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        // Back from the permission screen with the permission granted: the bar shows on resume.
        ShadowSettings.setCanDrawOverlays(true)
        // Cycling the activity through restart and resume triggers the resume-time check that
        // shows the bar.
        controller.pause().stop().restart().start().resume()
        idle()
        assertTrue(FloatingController.isBallShowing())
        FloatingController.hideFloatingBar()
        // Hidden bars are shown again by the button.
        click(home, "显示悬浮球")
        assertTrue(FloatingController.isBallShowing())
    }

    @Test
    fun rootRequestShowsStateOrTheDeniedGuide() {
        val home = openHome().get()
        click(home, "开启超级用户权限")
        // With the shell path missing, the request ends with a denied dialog and no root access.
        waitFor("root refused") { !home.rootAccessRequested.get() && ShadowAlertDialog.getLatestAlertDialog() != null }
        val denied = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("未获得 root 权限", denied.title)
        assertEquals("请在设置或辅助工具中开启root或找云机客服", denied.message)
        assertEquals(false, HostPlatformBridge.rootAccessState())
        // Switching to the working shell lets the second request succeed.
        rootShell("sh", "stubs/rootshell/su")
        click(home, "开启超级用户权限")
        waitFor("root granted") { HostPlatformBridge.rootAccessState() == true && !home.rootAccessRequested.get() }
    }

    @Test
    fun settingsOpenOnceThePermissionChecksPass() {
        val home = openHome().get()
        click(home, "脚本设置")
        // Without the overlay permission, settings show a permission dialog instead of opening.
        assertEquals("请授予悬浮窗权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowSettings.setCanDrawOverlays(true)
        FloatingController.showFloatingBar(home)
        idle()
        click(home, "脚本设置")
        assertEquals(LuaScriptConfigActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // With the floating bar showing, settings open and the home finishes.
        assertTrue(home.isFinishing)
    }

    @Test
    fun startIsRefusedAtTheLicence() {
        val home = openHome().get()
        click(home, "启动脚本")
        // Each start precondition is checked in turn: overlay permission first, then root access.
        assertEquals("请授予悬浮窗权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowSettings.setCanDrawOverlays(true)
        FloatingController.showFloatingBar(home)
        idle()
        click(home, "启动脚本")
        assertEquals("请在设置或辅助工具中开启root或找云机客服", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        rootShell("sh", "stubs/rootshell/su")
        // Root access is granted through the bridge before the third click.
        HostPlatformBridge.requestRootAccess(true)
        idle()
        val statusChecks = server.requestCount("/api/auth/status")
        click(home, "启动脚本")
        // With both checks passed the home finishes and the start continues in the background.
        assertTrue(home.isFinishing)
        // The start asks the licence status, is refused and reports FAILED with the translated
        // reason (logged right before it is published), then settles back to IDLE.
        waitFor("refused start") {
            ShadowLog.getLogsForTag("appcore").any { it.msg.contains("脚本启动检查失败") && it.throwable?.message == "当前设备没有有效授权" } &&
                FloatingScriptManager.currentStatus().state == ScriptState.IDLE
        }
        // The start asked for the licence status but, refused, never called the script-start
        // endpoint.
        assertTrue(server.requestCount("/api/auth/status") > statusChecks)
        assertEquals(0, server.requestCount("/api/auth/script-start"))
    }

    @Test
    fun eachResumeRefreshesTheLicenceStatusOnce() {
        val controller = openHome()
        val home = controller.get()
        val before = server.requestCount("/api/auth/status")
        // A pause and resume must trigger exactly one status request, checked after idling so no
        // late request is missed.
        controller.pause().resume()
        waitFor("status refresh") { !home.licenseStatusStarted.get() && server.requestCount("/api/auth/status") > before }
        idle()
        assertEquals(before + 1, server.requestCount("/api/auth/status"))
        // Resume also starts the alias refresh.
        assertTrue(home.aliasRefreshStarted.get())
    }

    /**
     * The first start installs the runtime package and restarts the app; the restarted app loads
     * it (as FreemanApplication does on start) and opens the home with the device identity.
     */
    private fun openHome(waitForIdentity: Boolean = true, beforeOpen: () -> Unit = {}): ActivityController<MainActivity> {
        // Only the first opening installs and loads the runtime; later calls reuse it.
        if (RuntimeLoader.loadedRuntime?.environment == null) {
            val first = Robolectric.buildActivity(MainActivity::class.java).setup()
            // The first activity's model reaches ReadyState once the runtime package is installed.
            waitFor("runtime package") { first.get().homeModel.state.value == ReadyState }
            first.pause().stop().destroy()
            RuntimeLoader.loadInstalled(app)
        }
        // Drains activities already started, such as the restart, so later checks see only new
        // ones.
        while (shadowOf(app).nextStartedActivity != null) Unit
        beforeOpen()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = controller.get()
        // Kept so a timeout can show what the latest home displays.
        shown = home
        if (waitForIdentity) {
            waitFor("device identity") {
                home.identityReady && !home.aliasRefreshInProgress.get() && !home.licenseStatusStarted.get() &&
                    !home.rootAccessRequested.get() && home.homeModel.state.value !is CheckingState
            }
        }
        return controller
    }

    /** The command that opens the root shell; a fresh session opens with it. */
    private fun rootShell(vararg command: String) {
        // Stopping the session makes the next root request open a fresh shell with the new
        // command.
        RootProcessManager.stopSession()
        RootProcessManager.shellCommand = command.toList()
    }

    private fun bind(home: MainActivity) {
        edit(home, "6位群控码").setText("123456")
        click(home, "保存并绑定")
        // Binding also refreshes the licence status, so the wait includes that refresh ending.
        waitFor("bind") { "绑定成功，已进入测试一组" in texts(home) && !home.licenseStatusStarted.get() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, condition: () -> Boolean) {
        // 30 seconds of wall time; the timeout message includes the screen's texts and the script
        // status.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; the screen shows ${shown?.let(::texts)}, the script ${FloatingScriptManager.currentStatus()}" }
            Thread.sleep(20)
        }
    }

    /** The home opened last, named in timeouts. */
    private var shown: MainActivity? = null

    private fun click(home: MainActivity, text: String) {
        button(home, text).performClick()
        idle()
    }

    private fun button(home: MainActivity, text: String) = view(home) { it is Button && it.text.toString() == text } as Button

    /**
     * Fields are matched by hint because they start empty.
     */
    private fun edit(home: MainActivity, hint: String) = view(home) { it is EditText && it.hint?.toString() == hint } as EditText

    /**
     * Fails with the visible texts when nothing matches, which shows what the screen held.
     */
    private fun view(home: MainActivity, match: (View) -> Boolean): View =
        views(home.window.decorView).firstOrNull(match) ?: error("not on the screen: ${texts(home)}")

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Only visible TextViews are read, so hidden messages and labels are left out.
     */
    private fun texts(home: MainActivity): List<String> =
        views(home.window.decorView).filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }
}
