/*
 * Robolectric tests of the app's start against FreemanApplication and MainActivity: the storage,
 * crash handler and log level that onCreate sets up, a broken settings file shown in place of the
 * home, and the home's startup package check against a local DeviceServer stub, both reaching
 * ReadyState and failing and then retrying. Several tests change files and then call
 * app.onCreate() again so that the start reads them. Two helpers drive the home: openHome records
 * what the update panel shows for each state, and settle pumps the main looper until the check
 * leaves CheckingState.
 */
package app.control

import android.os.Environment
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import app.device.ServerSettings
import app.dranorel.ConfigReadException
import app.storage.SharedStorage
import app.update.RuntimeInstaller
import app.update.RuntimeLoader
import com.ixrelor.android.R
import com.ixrelor.android.app.FreemanApplication
import com.ixrelor.android.app.MainActivity
import com.ixrelor.android.bridge.HostPlatformBridge
import diagnostics.LogLevel
import diagnostics.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import stubs.server.DeviceServer
import java.io.File
import java.net.ServerSocket

/** App start, the home's startup package check and the shared storage. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * The application Robolectric built for this test, cast to FreemanApplication to reach
     * startupError.
     */
    private val app get() = RuntimeEnvironment.getApplication() as FreemanApplication

    @Test
    fun appStartPreparesStorageCrashHandlerTrackerAndNoError() {
        // The start's own checks: no startup error, the shared root under the external storage
        // directory, and the crash handler installed as the default uncaught handler, compared by
        // class name.
        assertNull(app.startupError)
        assertEquals(File(Environment.getExternalStorageDirectory(), "freeman"), SharedStorage.cachedPaths.get()!!.root)
        assertEquals("diagnostics.CrashHandler", Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name)
        // setup() drives create, start, postCreate, resume and visible, so the screen is resumed
        // before the check below.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The ForegroundTracker the start registered records the resumed screen's package.
        assertEquals(app.packageName, HostPlatformBridge.selfPackageName.get())
    }

    @Test
    fun appStartTakesTheLogLevelFromTheSettings() {
        // The settings file sits in the shared config directory the start prepared; writing it
        // counts only once onCreate runs again.
        val settings = File(SharedStorage.requirePaths(app).config, "app-settings.json")
        settings.writeText("""{"log_level": "warn"}""")
        try {
            app.onCreate()
            assertEquals(LogLevel.WARN, Logger.LOG_LEVEL.get())
        } finally {
            // Runs even when the assertion fails, so the next start no longer reads the level from
            // this file.
            settings.delete()
            app.onCreate()
        }
    }

    @Test
    fun unreadableSettingsAtStartAreShownInsteadOfTheHome() {
        // Invalid JSON makes the start record a ConfigReadException rather than throw, and the
        // home then opens in its unavailable state.
        File(SharedStorage.requirePaths(app).config, "app-settings.json").writeText("{ not json")
        app.onCreate()
        assertTrue(app.startupError is ConfigReadException)

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(home.homeUnavailable)
        // Walks the whole view tree, so the labels are found wherever the error screen puts them;
        // the list doubles as the failure message.
        val texts = texts(home.window.decorView)
        assertTrue(texts.toString(), "自由人启动失败" in texts)
        assertTrue(texts.toString(), texts.any { it.startsWith("运行配置读取失败：JSON 格式错误") })
        assertTrue(texts.toString(), "重新启动" in texts)
    }

    @Test
    fun startupCheckReachesReadyWithTheServerAndTheRestartOpensTheHome() {
        // use closes the stub server when the block ends, even after a failed assertion.
        DeviceServer().start().use { server ->
            ServerSettings.setBaseUrl(app, server.baseUrl)
            val shown = ArrayList<String>()
            val home = openHome(shown)
            // The first state is Checking at 0 percent, with no progress bar and no retry button
            // shown yet.
            assertEquals("Checking(percent=0, message=正在检查运行环境) progress retry=false: 正在检查运行环境", shown.first())

            assertEquals(ReadyState, settle(home))
            // Reaching ReadyState leaves the downloaded runtime staged as pending, not yet loaded.
            assertTrue(RuntimeInstaller.hasPendingRuntime(app))
            assertEquals("运行环境已就绪，正在打开首页", home.updateMessage.text.toString())
            // With no runtime loaded, ReadyState restarts the app so its start loads the package.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
            // The kill is shadowed, so the test goes on and reads the relaunch intent the app
            // started.
            val restart = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, restart.component!!.className)

            // The next process: the start activates the staged package and loads it.
            app.onCreate()
            assertNotNull(RuntimeLoader.loadedRuntime?.environment)
            val next = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
            // Now that a runtime is loaded, ReadyState opens the home itself: the update panel is
            // hidden and the root container has content.
            assertEquals(ReadyState, settle(next))
            assertEquals(View.GONE, next.updatePanel.visibility)
            assertTrue(next.rootContainer.childCount > 0)
        }
    }

    @Test
    fun serverStoppedShowsTheFailureAndRetryChecksAgain() {
        // Binding port 0 and closing it yields a free port with nothing listening, so the first
        // check cannot connect; the same port is reused for the server started later.
        val port = ServerSocket(0).use { it.localPort }
        ServerSettings.setBaseUrl(app, "http://127.0.0.1:$port")
        val shown = ArrayList<String>()
        val home = openHome(shown)

        val failed = settle(home) as FailedState
        // The message is the format resource filled with the state's message; the retry button
        // shows and the progress bar hides.
        assertEquals(app.getString(R.string.update_error_format, failed.message), home.updateMessage.text.toString())
        assertEquals("重试更新", home.updateRetry.text.toString())
        assertEquals(View.VISIBLE, home.updateRetry.visibility)
        assertEquals(View.GONE, home.updateProgress.visibility)

        // A manual retry first moves a pending pointer that no longer parses aside.
        val pending = File(app.filesDir, "hot_update/components/runtime-env/pending.json")
        pending.parentFile!!.mkdirs()
        pending.writeText("{ damaged")
        // The server starts only now, on the same port, so only the retry can succeed.
        DeviceServer(port).start().use {
            home.updateRetry.performClick()
            assertEquals("Checking(percent=0, message=正在检查运行环境) progress retry=false: 正在检查运行环境", shown.last())
            assertEquals(ReadyState, settle(home))
            // The damaged pointer's content survives under pending.damaged.json, and a fresh
            // pending runtime is staged.
            assertEquals("{ damaged", File(pending.parentFile, "pending.damaged.json").readText())
            assertTrue(RuntimeInstaller.hasPendingRuntime(app))
        }
    }

    @Test
    fun storageCandidatesStartWithTheMountedExternalStorage() {
        // The external storage root comes first and the usual emulated path is also listed;
        // comparing canonical paths shows that no directory is listed twice, even when two entries
        // resolve to the same place.
        val candidates = SharedStorage.candidateRoots()
        assertEquals(File(Environment.getExternalStorageDirectory(), "freeman"), candidates.first())
        assertTrue(File("/storage/emulated/0/freeman") in candidates)
        assertEquals(candidates.size, candidates.map { it.canonicalPath }.distinct().size)

        // The non-null assertion fails if the root cannot be prepared; every directory checked
        // below must exist afterwards.
        val paths = SharedStorage.prepareRoot(candidates.first())!!
        listOf(paths.config, paths.log, paths.scripts, paths.backup, paths.exports, File(paths.root, "res"))
            .forEach { assertTrue(it.path, it.isDirectory) }
    }

    @Test
    fun legacyFilesAreMigratedWithoutOverwriting() {
        // A root under the cache directory, named by nanoTime, keeps this test apart from the
        // shared root and from earlier runs.
        val root = File(app.cacheDir, "shared-${System.nanoTime()}/freeman")
        val paths = SharedStorage.prepareRoot(root)!!
        val legacy = File(app.filesDir, "freeman")
        File(legacy, "config").mkdirs()
        File(legacy, "config/app-settings.json").writeText("legacy")
        File(legacy, "config/kept.json").writeText("legacy")
        File(legacy, "logs").mkdirs()
        File(legacy, "logs/old.log").writeText("log line")
        File(paths.config, "kept.json").writeText("current")

        // Existing files win: kept.json stays "current", missing files are copied in, and the
        // legacy log remains in place, so migration copies rather than moves.
        SharedStorage.migrateLegacy(app, paths)

        assertEquals("legacy", File(paths.config, "app-settings.json").readText())
        assertEquals("current", File(paths.config, "kept.json").readText())
        assertEquals("log line", File(paths.log, "old.log").readText())
        assertTrue(File(legacy, "logs/old.log").isFile)
    }

    /**
     * Opens the home as the launcher does; [shown] gets, for every startup state, what the update
     * panel shows after the home's own handler ran (observers run in the order they were added).
     */
    private fun openHome(shown: MutableList<String>): MainActivity {
        // Only create here, so the observer is in place before start and the first state delivered
        // after start is recorded.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val home = controller.get()
        home.homeModel.state.observe(home, FunctionObserver(StateObserver { state ->
            val progress = if (home.updateProgress.visibility == View.VISIBLE) " progress" else ""
            shown += "$state$progress retry=${home.updateRetry.visibility == View.VISIBLE}: ${home.updateMessage.text}"
        }))
        controller.start().postCreate(null).resume().visible()
        return home
    }

    /** Runs the main looper until the home's startup check is over (at most 60 s); its state. */
    private fun settle(home: MainActivity): StartupCheckState? {
        // Wall-clock limit; the loop also ends as soon as the state is anything other than
        // CheckingState, null included.
        val deadline = System.currentTimeMillis() + 60_000
        val looper = shadowOf(Looper.getMainLooper())
        // Idling runs tasks already posted; the check works off the main thread, so the loop
        // sleeps 50 ms between idles while its result gets posted.
        looper.idle()
        while (home.homeModel.state.value is CheckingState && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            looper.idle()
        }
        return home.homeModel.state.value
    }

    /**
     * Collects the text of every TextView depth-first; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

}
