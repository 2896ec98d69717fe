/*
 * Drives the floating bar, the script-config screen with its auth tab and the debug screen through
 * Robolectric, against a DeviceServer that is started before each test and closed after it, with
 * the app's server address pointed at it. Most assertions read the screens back through the
 * helpers at the end. buttons and editTexts walk a view tree depth-first, and overlays takes the
 * views held by Robolectric's WindowManager. texts flattens the visible views into lines and puts
 * button labels in brackets. Steps that wait on the server or the runtime use waitFor, and plain
 * UI steps only idle the main looper. Tests that need the runtime package call installRuntime
 * before anything else.
 */
package com.ixrelor.android.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.device.DeviceIdentityStore
import app.device.ServerSettings
import app.dranorel.AccountScreen
import app.script.ReportCallback
import app.script.ScriptEntries
import app.script.ScriptManager
import app.script.ScriptState
import app.storage.SharedStorage
import app.update.HotUpdateManager
import app.update.RuntimeLoader
import app.update.UpdateProgressNotifier
import R.FloatingController
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.server.DeviceServer
import java.io.File
import java.time.Duration

/**
 * The config screen and its 授权/群控 tab, the debug screen and the floating bar, run through the
 * activities against the stand-in server and runtime package. Each test starts like a new process
 * (TestFreemanApplication): no runtime package loaded yet.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /**
     * debugScreen replaces this after closing the first server, so stopServer closes whichever
     * server is current at the end.
     */
    private lateinit var server: DeviceServer
    /**
     * This is a getter rather than a stored value, so it always reads Robolectric's current
     * application.
     */
    private val app: Context get() = org.robolectric.RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = DeviceServer(0).start()
        // The setting is written before any activity or bar is built in the test, so each screen's
        // first request already goes to this server.
        ServerSettings.setBaseUrl(app, server.baseUrl)
    }

    @After
    fun stopServer() {
        server.close()
    }

    @Test
    fun fallbackBarThenRuntimeBar() {
        // The floating window is an overlay, so drawing over other apps is granted before the
        // first show.
        ShadowSettings.setCanDrawOverlays(true)
        // This guards that TestFreemanApplication cleared loadedRuntime; a runtime left in place
        // would make this first half test the runtime's bar instead of the fallback.
        check(RuntimeLoader.loadedRuntime == null) { "a new process has no runtime package loaded" }
        FloatingController.showFloatingBar(app)
        idle()
        // The fallback bar shows exactly these two buttons in this order; because texts brackets
        // button labels, a plain TextView with the same words would not match.
        assertEquals(listOf("[启动]", "[授权]"), texts(overlays()))
        FloatingController.showScriptToast(app, "脚本提示")
        idle()
        assertTrue(texts(overlays()).contains("脚本提示"))
        FloatingController.showUpdateProgress(app, 40, "正在下载运行包")
        idle()
        assertTrue(texts(overlays()).contains("正在下载运行包 40%"))
        FloatingController.hideUpdateProgress()
        idle()
        // texts skips views that are not VISIBLE, so this passes whether the progress line was
        // hidden or removed.
        assertFalse(texts(overlays()).contains("正在下载运行包 40%"))
        // The match is on the raw label 授权, since the brackets exist only in what texts returns;
        // the search covers the overlays because the bar is not in an activity window.
        overlays().flatMap { buttons(it) }.first { it.text.toString() == "授权" }.performClick()
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the application's shadow.
        val opened = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(LuaScriptConfigActivity::class.java.name, opened.component?.className)
        assertEquals("auth", opened.getStringExtra("com.ixrelor.android.settings.OPEN_TAB"))
        FloatingController.hideFloatingBar()
        idle()
        // An empty list means the bar's view was removed from the WindowManager, not just hidden.
        assertTrue(overlays().isEmpty())

        installRuntime()
        FloatingController.showFloatingBar(app)
        idle()
        assertTrue(FloatingController.isFloatingBarVisible())
        // The stand-in runtime's bar for an idle script, with the labels of floating.properties.
        assertTrue(texts(overlays()).containsAll(listOf("[启动]", "[设置]")))
        FloatingController.showScriptToast(app, "运行包提示")
        idle()
        assertTrue(texts(overlays()).contains("运行包提示"))
        UpdateProgressNotifier.showScriptProgress(app, 40)
        idle()
        assertTrue(texts(overlays()).contains("正在更新脚本 40%"))
        // 启动 is refused at the licence; the bar follows the script back to idle.
        overlays().flatMap { buttons(it) }.first { it.text.toString() == "启动" }.performClick()
        // The state is IDLE before the start as well, so starting must also be false for the
        // refused start to have finished.
        waitFor { !ScriptManager.starting.get() && ScriptManager.currentStatus().state == ScriptState.IDLE }
        // idle runs only tasks already due; this advances the clock by one second so that delayed
        // work, such as a 500 ms poll that rebuilds a bar, runs before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(texts(overlays()).containsAll(listOf("[启动]", "[设置]")))
        FloatingController.hideFloatingBar()
        idle()
        assertFalse(FloatingController.isFloatingBarVisible())
    }

    @Test
    fun configPagesDraftsSaveAndCancel() {
        installRuntime()
        // requirePaths resolves under Robolectric's external directory (see
        // TestFreemanApplication), so the file is per test.
        val configFile = File(SharedStorage.requirePaths(app).configDir, "config.txt")
        // The file is deleted so that any file found later came from this test; the cancel check
        // relies on that.
        configFile.delete()

        val cancelled = openConfig(null)
        // The first field gets an edit, so a draft written on cancel would create the file.
        editTexts(cancelled.contentContainer).first().setText("99")
        button(cancelled, "取消").performClick()
        idle()
        assertTrue(cancelled.isFinishing)
        assertFalse(configFile.exists())

        val activity = openConfig(null)
        // errorMessage is the assertion message, so a failed page load reports its reason.
        assertEquals(activity.errorMessage, listOf("基础设置", "路线", "授权/群控"), activity.configPages.map { it.title })
        editTexts(activity.contentContainer).first().setText("25")
        // Switching to page 1 and back must keep the edit made on page 0, which is checked by
        // reading 25 again.
        tab(activity, 1).performClick()
        editTexts(activity.contentContainer).first().setText("备注一")
        tab(activity, 0).performClick()
        assertEquals("25", editTexts(activity.contentContainer).first().text.toString())
        // A key outside the schema goes straight into the values; the key-set check below proves
        // that saving leaves it out.
        activity.configValues["notInSchema"] = "x"
        button(activity, "保存").performClick()
        idle()
        assertTrue(activity.isFinishing)
        val saved = JSONObject(configFile.readText())
        assertEquals("25", saved.getString("loop_count"))
        assertEquals("备注一", saved.getString("note"))
        // The file holds exactly the four schema keys: notInSchema is dropped, and auto_restart
        // and route_name are saved even though this test never edits them.
        assertEquals(setOf("loop_count", "auto_restart", "route_name", "note"), saved.keys().asSequence().toSet())
    }

    @Test
    fun authTabActivateIsRefused() {
        installRuntime()
        val activity = openConfig("auth")
        // The OPEN_TAB extra selects the page whose function is freeman_auth.
        assertEquals("freeman_auth", activity.configPages[activity.selectedPageIndex].functionName)
        // This waits out the licence refresh that runs on opening, so the status read next comes
        // from the click.
        waitFor { !activity.licenseRefreshing }
        button(activity, "激活授权").performClick()
        // With an empty key the refusal is set on the click itself, so the status is read without
        // waiting.
        assertEquals("请输入授权码", activity.statusMessage)
        checkNotNull(activity.licenseKeyInput).setText("KEY-REFUSED-1")
        button(activity, "激活授权").performClick()
        // Waiting for either outcome and then asserting the refusal makes a transport failure fail
        // with its message instead of timing out.
        waitFor { activity.statusMessage.startsWith("未授权") || activity.statusMessage.startsWith("操作失败") }
        assertTrue(activity.statusMessage, activity.statusMessage.startsWith("未授权"))
        assertFalse(DeviceIdentityStore(app).isAuthorized())

        // 保存并绑定 with a group code the server knows, then 重置设备号 through its dialog.
        checkNotNull(activity.controlCodeInput).setText("123456")
        // The whole note is compared, including the group name the server gives for code 123456.
        button(activity, "保存并绑定").performClick()
        waitFor { !activity.saving }
        assertEquals("绑定成功，已进入测试一组", activity.accountNote)
        val oldId = DeviceIdentityStore(app).getDeviceId()
        button(activity, "重置设备号").performClick()
        // The latest AlertDialog is the confirmation that 重置设备号 opened, and its positive button
        // starts the reset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A new id alone is not enough; configBusy must also be false before the pending id and
        // drafts are read.
        waitFor { DeviceIdentityStore(app).getDeviceId() != oldId && !activity.configBusy }
        // Both parts done: no pending id is kept and the drafts are cleared.
        assertEquals("", activity.pendingResetDeviceId)
        assertEquals("", activity.controlCodeDraft)
    }

    @Test
    fun debugScreen() {
        // setup takes the activity through create, start and resume, so its views exist right
        // after.
        val activity = Robolectric.buildActivity(FloatingSettingsActivity::class.java).setup().get()
        idle()
        // Server address: saved as the setting the app uses, then the connection test.
        checkNotNull(activity.serverAddressInput).setText(server.baseUrl + "/")
        button(activity, "保存服务端地址").performClick()
        assertEquals(server.baseUrl + "/", ServerSettings.getBaseUrl(app))
        button(activity, "测试服务端连接").performClick()
        // 未测试 is the text shown before any connection test has run.
        waitFor { activity.connectionTestResult != "未测试" }
        assertFalse(activity.connectionTestResult, activity.connectionTestResult.startsWith("连接失败"))
        button(activity, "激活/刷新授权").performClick()
        waitFor { activity.authorizationAction.startsWith("授权刷新") }
        // No licence key is saved yet, so the button does a refresh, and that refresh is expected
        // to fail.
        assertTrue(activity.authorizationAction, activity.authorizationAction.startsWith("授权刷新：失败"))
        // Allowlist, root warm-up and diagnostics show their lines.
        button(activity, "清空应用控制白名单").performClick()
        // Clearing the allowlist sets its line within the click, so no wait is needed.
        assertEquals("应用控制白名单已清空", activity.authorizationAction)
        button(activity, "预热 root 权限").performClick()
        assertTrue(activity.authorizationAction, activity.authorizationAction.startsWith("root 预热："))
        button(activity, "一键诊断").performClick()
        waitFor { activity.authorizationAction.startsWith("服务端：") }
        // A diagnostics line must name both the root and the screenshot parts, each after a
        // full-width ｜.
        assertTrue(activity.authorizationAction, activity.authorizationAction.contains("｜root：") && activity.authorizationAction.contains("｜截图："))
        // Closing the server makes the next connection test fail; at the local-config step the
        // field gets a new server, which stopServer then closes.
        server.close()
        button(activity, "测试服务端连接").performClick()
        // The result is set before the screen rebuilds with it, which would refill the inputs below.
        waitFor { texts(listOf(activity.rootContainer)).any { it.startsWith("连接测试: 连接失败") } }
        button(activity, "一键诊断").performClick()
        waitFor { activity.authorizationAction.startsWith("服务端：") }
        // With the server down, only the root part of the diagnostics is asserted.
        assertTrue(activity.authorizationAction, activity.authorizationAction.contains("｜root："))

        // Local config.
        activity.inputFields.getValue("licenseKey").setText("LOCAL-KEY")
        activity.inputFields.getValue("deviceGroup").setText("组一")
        activity.inputFields.getValue("logLevel").setText("WARN")
        button(activity, "保存配置").performClick()
        // The values are read back through AccountScreen, which proves they were stored where the
        // app reads them and not only held in the inputs.
        val settings = AccountScreen.INSTANCE.loadSettings(app)
        assertEquals(listOf("LOCAL-KEY", "组一", "WARN"), listOf(settings.licenseKey, settings.deviceGroup, settings.logLevel))
        // With a key saved, 激活/刷新授权 activates it and shows the refusal.
        server = DeviceServer(0).start()
        // The new server has its own port, so its address is typed again before activating.
        checkNotNull(activity.serverAddressInput).setText(server.baseUrl)
        button(activity, "激活/刷新授权").performClick()
        waitFor { activity.authorizationAction.startsWith("激活：") }
        assertTrue(activity.authorizationAction, activity.authorizationAction.contains("授权码不存在"))
        assertEquals(1, server.requestCount("/api/auth/check"))

        // Builtin script entry.
        button(activity, "使用调试 smoke").performClick()
        assertEquals("调试 smoke", ScriptEntries.loadScriptEntry(app).label)
        // The screen must also show the chosen entry, not just store it.
        assertTrue(texts(listOf(activity.rootContainer)).contains("脚本入口: 调试 smoke"))
        button(activity, "使用旧脚本 main").performClick()
        assertEquals("旧脚本 main", ScriptEntries.loadScriptEntry(app).label)

        // The bar button shows and hides the floating bar.
        ShadowSettings.setCanDrawOverlays(true)
        button(activity, "显示/隐藏悬浮窗").performClick()
        idle()
        assertTrue(FloatingController.isFloatingBarVisible())
        button(activity, "显示/隐藏悬浮窗").performClick()
        idle()
        // A second click on the same button hides the bar, so the button toggles.
        assertFalse(FloatingController.isFloatingBarVisible())
    }

    /** The startup package check, then the runtime load of the next app start. */
    private fun installRuntime() {
        HotUpdateManager.checkLaunchPackages(app, "main", ReportCallback(1, app))
        // A null result means nothing was installed, so the test stops here instead of failing
        // later inside a screen.
        assertNotNull(RuntimeLoader.loadInstalled(app))
    }

    private fun openConfig(openTab: String?): LuaScriptConfigActivity {
        val intent = Intent(app, LuaScriptConfigActivity::class.java)
        if (openTab != null) intent.putExtra("com.ixrelor.android.settings.OPEN_TAB", openTab)
        val activity = Robolectric.buildActivity(LuaScriptConfigActivity::class.java, intent).setup().get()
        // The pages appear after setup; a load that yields none fails here once the 20 s limit is
        // reached.
        waitFor { activity.configPages.isNotEmpty() }
        return activity
    }

    /**
     * Tabs are the children of the tab container in page order, with index 0 first.
     */
    private fun tab(activity: LuaScriptConfigActivity, index: Int): View = activity.tabContainer.getChildAt(index)

    private fun button(activity: Activity, label: String): Button {
        // Idling first means a screen that the last action rebuilt is searched, not its old views;
        // first throws when no button has exactly this label.
        idle()
        return buttons(activity.window.decorView).first { it.text.toString() == label }
    }

    /**
     * The search is depth-first in child order and ignores visibility, unlike texts.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * EditText is a TextView, not a ViewGroup, so each field is found once; visibility is not
     * checked.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * These are the views added to Robolectric's WindowManager and not yet removed, which covers
     * both the fallback bar and the runtime bar.
     */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    private fun texts(views: List<View>): List<String> = views.flatMap(::texts)

    private fun texts(view: View): List<String> = when {
        // A view that is not VISIBLE hides its whole subtree, so GONE and INVISIBLE parents
        // contribute nothing.
        view.visibility != View.VISIBLE -> emptyList()
        // Button is tested before TextView because Button extends TextView; the brackets tell
        // labels apart from plain text.
        view is Button -> listOf("[${view.text}]")
        // An EditText's typed text also comes out here, without brackets; empty or blank texts are
        // dropped.
        view is TextView -> if (view.text.isNullOrBlank()) emptyList() else listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Runs only tasks already due on the paused main looper; it does not advance the clock for
     * delayed ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds; background work posts its results there. */
    private fun waitFor(condition: () -> Boolean) {
        // A wall-clock deadline is used because the awaited work runs on real background threads;
        // each wait is limited to 20 s.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (condition()) return
            // The condition is evaluated once more after the last sleep before this throws
            // IllegalStateException.
            check(System.currentTimeMillis() < deadline) { "timed out waiting" }
            // The sleep gives background threads time to post results before the next idle.
            Thread.sleep(20)
        }
    }
}
