/*
 * Drives the floating control bar and its popups. It prefers a FloatingUi built by the loaded
 * runtime and falls back to a small overlay built here when no runtime is loaded. getFloatingUi
 * lazily creates and caches that FloatingUi, and the show, hide, toast and progress methods try it
 * first before taking the fallback path. The fallback bar, its message line and the hide runnable
 * are shared state touched on the main thread, so calls from other threads are reposted through
 * mainHandler. As FloatingUi.Host it also gives the runtime button bars, icons, logging, script
 * state and action handling.
 */
package R

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.concurrent.BackgroundTask
import app.concurrent.ShowFloatingBarTask
import app.concurrent.FallbackProgressTask
import app.control.FloatingBarTask
import app.license.FloatingConfigParser
import app.script.FloatingScriptManager
import app.script.ScriptEntries
import app.script.ScriptEntry
import app.update.HotUpdateStore
import app.update.RuntimeLoader
import com.ixrelor.android.settings.LuaScriptConfigActivity
import com.ixrelor.core.api.FloatingUi
import com.ixrelor.core.api.RuntimeEnvironment
import com.ixrelor.core.api.ScriptFlow
import diagnostics.Logger
import java.io.FileInputStream
import java.io.IOException
import java.util.function.Consumer

object FloatingController : FloatingUi.Host {
    /**
     * Posts work to the main thread, where the fallback views are changed.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Set once by getFloatingUi; nothing here clears it.
     */
    private var floatingUi: FloatingUi? = null
    /**
     * Non-null only while the fallback container is added to the window manager.
     */
    private var floatingBarView: LinearLayout? = null
    /**
     * Message line inside the fallback bar; it is set and cleared together with floatingBarView.
     */
    private var toastView: TextView? = null
    /**
     * Volatile so a value set on one thread is seen by buttons on another. Two racing first calls
     * may each parse the file, which only repeats work.
     */
    @Volatile
    private var cachedAppearance: FloatingAppearance? = null

    /**
     * Reads floating.properties from the installed floating-ui component when component versions
     * list it, and otherwise from bundled assets. An installed component that lacks the file
     * throws instead of falling back to assets.
     */
    fun loadAppearance(context: Context): FloatingAppearance =
        FloatingConfigParser.parse(
            if (HotUpdateStore.getComponentVersions(context).containsKey("floating-ui")) {
                HotUpdateStore.resolveRuntimeFile(context, "floating-ui", "floating.properties")?.readText()
                    ?: error("installed floating-ui is missing floating.properties")
            } else {
                context.assets.open("floating.properties").bufferedReader().use { it.readText() }
            },
        )

    override fun buttons(context: Context, listener: Consumer<RuntimeEnvironment.FloatingAction>): LinearLayout {
        // The first call parses and caches the appearance; later calls reuse it until the
        // appearance setter replaces it.
        val appearance = cachedAppearance ?: loadAppearance(context).also { cachedAppearance = it }
        // Throws IllegalStateException when no runtime is loaded, because the runtime environment
        // builds the bar.
        return checkNotNull(RuntimeLoader.loadedRuntime?.environment).createFloatingBar(
            context,
            state(),
            appearance.labels,
            appearance.actionWidthDp,
            appearance.textSizeSp,
            appearance.textColor,
            appearance.backgroundColor,
            listener,
        )
    }

    fun showFloatingBar(context: Context) {
        // When the runtime UI exists it shows itself, and the fallback bar is never built.
        if (getFloatingUi()?.apply { show(context) } != null) {
            return
        }

        // Off the main thread the request is reposted as a task, because views are added on the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(ShowFloatingBarTask(context, 3))
            return
        }

        // A repeated call does nothing while the bar exists, and without overlay permission
        // nothing is shown.
        if (floatingBarView == null && Settings.canDrawOverlays(context)) {
            // The application context keeps the overlay from holding on to an Activity that has
            // finished.
            val appContext = context.applicationContext
            val container = LinearLayout(appContext)

            val actions = listOf("启动" to RuntimeEnvironment.FloatingAction.START, "授权" to RuntimeEnvironment.FloatingAction.AUTH)
            for ((label, action) in actions) {
                container.addView(Button(appContext).apply {
                    text = label
                    // Kind 0 makes each button forward its action to perform.
                    setOnClickListener(ActionClickListener(appContext, action, 0))
                })
            }

            // Toast 弹窗
            val toast = TextView(appContext).apply {
                setBackgroundColor(0xFF303030.toInt())
                setTextColor(0xFFFFFFFF.toInt())
                // Stays hidden until showFallbackToast or showFallbackProgress fills it.
                visibility = View.GONE
                container.addView(this)
            }

            // The overlay window type depends on the draw permission checked above. Because the
            // window is not focusable, key input stays with the app underneath.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.START or Gravity.TOP
            }

            appContext.getSystemService(WindowManager::class.java).addView(container, params)
            // The fields are set only after addView returns, so a failed add leaves them null.
            floatingBarView = container
            toastView = toast
        }
    }

    /**
     * Throws when no runtime is loaded, since there is no fallback for completing an update.
     */
    fun completeUpdate(context: Context, versionName: String) {
        getFloatingUi()?.completeUpdateProgress(context, versionName)
            ?: error("运行环境尚未安装")
    }

    fun closeScriptLog() {
        getFloatingUi()?.closeScriptLogWindow()
    }

    fun hideFloatingBar() {
        // The runtime UI is hidden first, and the code goes on to remove any fallback bar as well.
        getFloatingUi()?.hide()

        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(FloatingBarTask(1))
            return
        }

        // Removal goes through the view's own context, which is the application context used to
        // add it.
        floatingBarView?.let { view ->
            view.context.getSystemService(WindowManager::class.java).removeView(view)
            floatingBarView = null
            toastView = null
        }
    }

    /**
     * The runtime UI answers when it is present; otherwise the bar counts as visible when the
     * fallback container is attached.
     */
    fun isFloatingBarVisible(): Boolean =
        getFloatingUi()?.isVisible ?: (floatingBarView?.isAttachedToWindow == true)

    fun isBallShowing(): Boolean =
        getFloatingUi()?.isBallVisible ?: (floatingBarView?.isShown == true)

    @Throws(IOException::class)
    override fun icon(context: Context, name: String): Drawable {
        // Only lowercase letters, digits and underscores are allowed, so the name cannot leave the
        // ui/floating directory.
        require(name.matches(Regex("[a-z0-9_]+"))) { "invalid floating icon name" }
        check(HotUpdateStore.hasCurrentRuntime(context)) { "运行环境尚未安装" }
        val iconPath = "ui/floating/$name.png"
        val file = HotUpdateStore.resolveRuntimeFile(context, "runtime-env", iconPath)
            ?: error("运行包缺少 $iconPath")
        // The stream is closed after decoding, and a file that does not decode as an image throws.
        return FileInputStream(file).use { input ->
            Drawable.createFromStream(input, name) ?: error("运行包图标无效：$name")
        }
    }

    override fun log(message: String, throwable: Throwable?) {
        if (throwable != null) {
            Logger.logErrorWithCause(message, throwable)
        } else {
            Logger.logInfo(message)
        }
    }

    /**
     * Synchronized so that concurrent callers create at most one FloatingUi. It returns null while
     * no runtime is loaded and throws if the runtime has no implementation. Once created, the
     * cached instance is returned without checking the runtime again.
     */
    @Synchronized
    fun getFloatingUi(): FloatingUi? {
        floatingUi?.let {
            return it
        }
        val environment = RuntimeLoader.loadedRuntime?.environment ?: return null
        val createdUi = environment.createFloatingUi(this) ?: error("运行包缺少悬浮窗实现")
        floatingUi = createdUi
        return createdUi
    }

    /**
     * START and RESUME pass the application context and true to the script manager, while PAUSE
     * and STOP pass null and false. SETTINGS and AUTH open the config screen, with AUTH opening
     * its auth tab, and other actions do nothing.
     */
    override fun perform(context: Context, action: RuntimeEnvironment.FloatingAction) {
        when (action) {
            RuntimeEnvironment.FloatingAction.START -> FloatingScriptManager.handleCommand(ScriptFlow.Command.START, context.applicationContext, true)
            RuntimeEnvironment.FloatingAction.RESUME -> FloatingScriptManager.handleCommand(ScriptFlow.Command.RESUME, context.applicationContext, true)
            RuntimeEnvironment.FloatingAction.PAUSE -> FloatingScriptManager.handleCommand(ScriptFlow.Command.PAUSE, null, false)
            RuntimeEnvironment.FloatingAction.STOP -> FloatingScriptManager.handleCommand(ScriptFlow.Command.STOP, null, false)
            RuntimeEnvironment.FloatingAction.SETTINGS,
            RuntimeEnvironment.FloatingAction.AUTH -> {
                // NEW_TASK lets a context that is not an Activity, such as the overlay's
                // application context, start the screen.
                val intent = Intent(context, LuaScriptConfigActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                if (action == RuntimeEnvironment.FloatingAction.AUTH) {
                    intent.putExtra("com.ixrelor.android.settings.OPEN_TAB", "auth")
                }
                context.startActivity(intent)
            }
            else -> {}
        }
    }

    override fun state(): String = FloatingScriptManager.currentStatus().state.name

    override fun canDraw(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun requestOverlayPermission(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
        // An Activity can start the screen in its own task; any other context needs NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun showScriptToast(context: Context, message: String) {
        // The runtime UI takes the message when it is present; otherwise the message goes to a
        // task posted on the main thread.
        getFloatingUi()?.let { ui -> ui.showScriptToast(context, message); return }
        mainHandler.post(BackgroundTask(context, message, 7))
    }

    fun showUpdateProgress(context: Context, progress: Int, message: String) {
        getFloatingUi()?.let { ui -> ui.showUpdateProgress(context, progress, message); return }
        // With no runtime UI, the progress goes to a task posted on the main thread.
        mainHandler.post(FallbackProgressTask(context, progress, message))
    }

    fun hideUpdateProgress() {
        getFloatingUi()?.let { ui -> ui.hideUpdateProgress(); return }
        // With no runtime UI, the hide goes to a task posted on the main thread.
        mainHandler.post(FloatingBarTask(2))
    }

    /**
     * Setting a value makes later buttons calls use it without parsing again, and setting null
     * makes the next call parse the file again.
     */
    var appearance: FloatingAppearance?
        get() = cachedAppearance
        set(value) {
            cachedAppearance = value
        }

    fun buildOverlayPermissionIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))

    /**
     * The debug screen's bar button: the chosen entry becomes the one the bar runs, and the bar
     * shows once overlays are allowed; until then the permission screen opens.
     */
    internal fun launchFromCurrentActivity(activity: Activity, entry: ScriptEntry) {
        ScriptEntries.saveScriptEntry(activity, entry)
        if (Settings.canDrawOverlays(activity)) {
            showFloatingBar(activity)
        } else {
            requestOverlayPermission(activity)
        }
    }

    /**
     * The debug screen's script buttons use the bar's script control, with the entry chosen on
     * that screen instead of the default one.
     */
    internal fun launchFromSettings(activity: Activity, entry: ScriptEntry) {
        ScriptEntries.saveScriptEntry(activity, entry)
        FloatingScriptManager.handleCommand(ScriptFlow.Command.START, activity.applicationContext, false)
    }

    internal fun continueFromSettings(activity: Activity, entry: ScriptEntry) {
        // The entry is saved first so the resumed run uses it, and false is passed, unlike the
        // bar's resume.
        ScriptEntries.saveScriptEntry(activity, entry)
        FloatingScriptManager.handleCommand(ScriptFlow.Command.RESUME, activity.applicationContext, false)
    }

    /**
     * Uses the same pause path as the bar.
     */
    fun pauseFromSettings(activity: Activity) = perform(activity, RuntimeEnvironment.FloatingAction.PAUSE)

    /** Stopping ends whichever entry runs. */
    internal fun stopFromSettings(activity: Activity, entry: ScriptEntry) =
        perform(activity, RuntimeEnvironment.FloatingAction.STOP)

    /**
     * A single shared runnable lets removeCallbacks cancel a pending hide before a new one is
     * scheduled.
     */
    private val hideToastView = Runnable { toastView?.visibility = View.GONE }

    /**
     * Main thread. The fallback bar shows the message for three seconds; without the bar it goes
     * to a system toast.
     */
    fun showFallbackToast(context: Context, message: String) {
        val view = toastView
        if (view == null) {
            Toast.makeText(context.applicationContext, message, Toast.LENGTH_LONG).show()
            return
        }
        view.text = message
        view.visibility = View.VISIBLE
        // Restarts the three-second timer. A second message at 2 s stays up for a full 3 s more
        // instead of hiding at 1 s.
        mainHandler.removeCallbacks(hideToastView)
        mainHandler.postDelayed(hideToastView, 3000L)
    }

    /**
     * Main thread. Update progress shows on the fallback bar's message line until it is hidden.
     */
    fun showFallbackProgress(progress: Int, message: String) {
        val view = toastView ?: return
        // Cancels any pending toast hide so progress stays visible until hideFallbackProgress.
        // Without the fallback bar, progress is dropped.
        mainHandler.removeCallbacks(hideToastView)
        // For example, progress 40 with message Downloading shows "Downloading 40%".
        view.text = "$message $progress%"
        view.visibility = View.VISIBLE
    }

    fun hideFallbackProgress() {
        toastView?.visibility = View.GONE
    }
}
