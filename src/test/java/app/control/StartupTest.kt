package app.control

import android.os.Environment
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import app.device.ServerSettings
import app.storage.SharedStorage
import app.update.RuntimeInstaller
import app.update.RuntimeLoader
import com.ixrelor.android.R
import com.ixrelor.android.app.FreemanApplication
import com.ixrelor.android.app.MainActivity
import com.ixrelor.android.bridge.HostPlatformBridge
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowProcess
import stubs.server.DeviceServer
import java.io.File
import java.net.ServerSocket

/** App start (J1), the home's startup package check (J2) and the shared storage (J21). */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app get() = RuntimeEnvironment.getApplication() as FreemanApplication

    @Before
    fun noRuntimeInThisProcess() = forgetLoadedRuntime()

    @After
    fun leaveNoRuntimeLoaded() = forgetLoadedRuntime()

    @Test
    fun appStartPreparesStorageCrashHandlerTrackerAndNoError() {
        assertNull(app.startupError)
        assertNotNull(SharedStorage.cachedPaths.get())
        assertEquals("diagnostics.CrashHandler", Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The ForegroundTracker the start registered records the resumed screen's package.
        assertEquals(app.packageName, HostPlatformBridge.selfPackageName.get())
    }

    @Test
    fun unreadableSettingsAreShownInsteadOfTheHome() {
        val settings = File(SharedStorage.requirePaths(app).config, "app-settings.json")
        val saved = settings.takeIf { it.isFile }?.readBytes()
        settings.writeText("{ not json")
        try {
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertTrue(home.homeUnavailable)
            val texts = texts(home.window.decorView)
            assertTrue(texts.toString(), "自由人启动失败" in texts)
            assertTrue(texts.toString(), texts.any { it.startsWith("运行配置读取失败：JSON 格式错误") })
        } finally {
            if (saved != null) settings.writeBytes(saved) else settings.delete()
        }
    }

    @Test
    fun startupCheckReachesReadyWithTheServerAndTheRestartOpensTheHome() {
        DeviceServer().start().use { server ->
            ServerSettings.setBaseUrl(app, server.baseUrl)
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val seen = ArrayList<StartupCheckState?>()
            home.homeModel.state.observeForever(FunctionObserver(StateObserver { seen += it }))
            assertTrue(home.updatePanel.isShown)
            assertEquals(View.VISIBLE, home.updateProgress.visibility)
            assertEquals("正在检查运行环境", home.updateMessage.text.toString())

            assertEquals(ReadyState, settle(home))
            assertTrue(seen.toString(), seen.any { it is CheckingState && it.message == "正在检查运行环境" })
            assertTrue(RuntimeInstaller.hasPendingRuntime(app))
            assertEquals("运行环境已就绪，正在打开首页", home.updateMessage.text.toString())
            // With no runtime loaded, ReadyState restarts the app so its start loads the package.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
            val restart = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, restart.component!!.className)

            // The next process: the start activates the staged package and loads it.
            forgetLoadedRuntime()
            app.onCreate()
            assertNotNull(RuntimeLoader.loadedRuntime?.environment)
            val next = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
            assertEquals(ReadyState, settle(next))
            assertEquals(View.GONE, next.updatePanel.visibility)
            assertTrue(next.rootContainer.childCount > 0)
        }
    }

    @Test
    fun serverStoppedShowsTheFailureAndRetryChecksAgain() {
        val port = ServerSocket(0).use { it.localPort }
        ServerSettings.setBaseUrl(app, "http://127.0.0.1:$port")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val failed = settle(home) as FailedState
        assertEquals(app.getString(R.string.update_error_format, failed.message), home.updateMessage.text.toString())
        assertEquals("重试更新", home.updateRetry.text.toString())
        assertEquals(View.VISIBLE, home.updateRetry.visibility)
        assertEquals(View.GONE, home.updateProgress.visibility)

        DeviceServer(port).start().use {
            home.updateRetry.performClick()
            assertTrue(home.homeModel.state.value is CheckingState)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.VISIBLE, home.updateProgress.visibility)
            assertEquals(View.GONE, home.updateRetry.visibility)
            assertEquals(ReadyState, settle(home))
        }
    }

    @Test
    fun storageCandidatesStartWithTheMountedExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val candidates = SharedStorage.candidateRoots()
        assertEquals(File(Environment.getExternalStorageDirectory(), "freeman"), candidates.first())
        assertTrue(File("/storage/emulated/0/freeman") in candidates)
        assertEquals(candidates.size, candidates.map { it.canonicalPath }.distinct().size)

        val paths = SharedStorage.prepareRoot(candidates.first())!!
        listOf(paths.config, paths.log, paths.scripts, paths.backup, paths.exports, File(paths.root, "res"))
            .forEach { assertTrue(it.path, it.isDirectory) }
    }

    @Test
    fun legacyFilesAreMigratedWithoutOverwriting() {
        val root = File(app.cacheDir, "shared-${System.nanoTime()}/freeman")
        val paths = SharedStorage.prepareRoot(root)!!
        val legacy = File(app.filesDir, "freeman")
        File(legacy, "config").mkdirs()
        File(legacy, "config/app-settings.json").writeText("legacy")
        File(legacy, "config/kept.json").writeText("legacy")
        File(legacy, "logs").mkdirs()
        File(legacy, "logs/old.log").writeText("log line")
        File(paths.config, "kept.json").writeText("current")

        SharedStorage.migrateLegacy(app, paths)

        assertEquals("legacy", File(paths.config, "app-settings.json").readText())
        assertEquals("current", File(paths.config, "kept.json").readText())
        assertEquals("log line", File(paths.log, "old.log").readText())
        assertTrue(File(legacy, "logs/old.log").isFile)
    }

    /** Runs the main looper until the home's startup check is over (at most 60 s); its state. */
    private fun settle(home: MainActivity): StartupCheckState? {
        val deadline = System.currentTimeMillis() + 60_000
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        while (home.homeModel.state.value is CheckingState && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            looper.idle()
        }
        return home.homeModel.state.value
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A new process has no runtime package loaded. */
    private fun forgetLoadedRuntime() {
        RuntimeLoader::class.java.getDeclaredField("loadedRuntime").apply { isAccessible = true }.set(null, null)
    }
}
