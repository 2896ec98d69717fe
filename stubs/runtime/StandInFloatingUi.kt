// Stand-in for the runtime package's floating window (outside the project): a ball and the bar
// in one overlay, with a toast line, an update-progress line and a script dialog. It reaches the
// app only through FloatingUi.Host.
package stubs.runtime

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrelor.core.api.FloatingUi
import com.ixrelor.core.api.RuntimeEnvironment.FloatingAction
import java.util.concurrent.CompletableFuture

class StandInFloatingUi(private val host: FloatingUi.Host) : FloatingUi {
    private val main = Handler(Looper.getMainLooper())
    private var window: LinearLayout? = null
    private var ball: View? = null
    private var bar: LinearLayout? = null
    private var toast: TextView? = null
    private var progress: TextView? = null
    private var dialog: View? = null
    private var parked = false
    /** The script state the bar was built for; while the window shows, a change rebuilds it. */
    private var barState: String? = null
    private val followState = object : Runnable {
        override fun run() {
            val root = window ?: return
            if (host.state() != barState) rebuildBar(root.context)
            main.postDelayed(this, 500)
        }
    }

    override val isVisible: Boolean get() = window?.isAttachedToWindow == true && bar?.visibility == View.VISIBLE

    override val isBallVisible: Boolean get() = window?.isAttachedToWindow == true && ball?.visibility == View.VISIBLE

    override fun show(context: Context) = onMain {
        if (!host.canDraw(context)) {
            host.log("floating window needs the overlay permission", null)
            return@onMain
        }
        val existing = window
        if (existing != null) {
            existing.visibility = View.VISIBLE
            rebuildBar(existing.context)
            return@onMain
        }
        val app = context.applicationContext
        val root = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }
        val ballView = try {
            ImageView(app).apply { setImageDrawable(host.icon(app, "ball")) }
        } catch (error: Exception) {
            host.log("floating ball icon unavailable", error)
            TextView(app).apply { text = "●" }
        }
        ballView.setOnClickListener { bar?.let { it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE } }
        root.addView(ballView)
        toast = TextView(app).apply { visibility = View.GONE }.also(root::addView)
        progress = TextView(app).apply { visibility = View.GONE }.also(root::addView)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.START or Gravity.TOP }
        (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(root, params)
        window = root
        ball = ballView
        rebuildBar(app)
        main.postDelayed(followState, 500)
    }

    override fun hide() = onMain {
        main.removeCallbacks(followState)
        window?.let { (it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        window = null
        ball = null
        bar = null
        toast = null
        progress = null
        dialog = null
    }

    override fun refreshAppearance(context: Context) = onMain {
        if (window != null) rebuildBar(context.applicationContext)
    }

    override fun showScriptToast(context: Context, message: String) = onMain {
        val view = toast ?: return@onMain host.log("script toast without floating window: $message", null)
        view.text = message
        view.visibility = View.VISIBLE
        main.postDelayed({ if (view.text == message) view.visibility = View.GONE }, 3_000)
    }

    override fun showUpdateProgress(context: Context, progress: Int, message: String) = onMain {
        this.progress?.apply {
            text = "$message $progress%"
            visibility = View.VISIBLE
        }
    }

    override fun completeUpdateProgress(context: Context, versionName: String) = onMain {
        val view = progress ?: return@onMain
        view.text = "已更新到 $versionName"
        view.visibility = View.VISIBLE
        main.postDelayed({ view.visibility = View.GONE }, 2_000)
    }

    override fun hideUpdateProgress() = onMain {
        progress?.visibility = View.GONE
    }

    /** Completes result with true when confirmed, false when the timeout closes it. */
    @Suppress("UNCHECKED_CAST")
    override fun showScriptDialog(context: Context, message: String, timeout: Int, result: CompletableFuture<*>) = onMain {
        val answer = result as CompletableFuture<Any?>
        val root = window ?: return@onMain host.log("script dialog without floating window: $message", null).also { answer.complete(false) }
        dialog?.let(root::removeView)
        val box = LinearLayout(root.context).apply { orientation = LinearLayout.VERTICAL }
        box.addView(TextView(root.context).apply { text = message })
        box.addView(
            Button(root.context).apply {
                text = "确定"
                setOnClickListener {
                    root.removeView(box)
                    answer.complete(true)
                }
            },
        )
        root.addView(box)
        dialog = box
        main.postDelayed({
            if (answer.complete(false)) root.removeView(box)
        }, timeout * 1_000L)
    }

    override fun closeScriptLogWindow() = onMain {
        dialog?.let { window?.removeView(it) }
        dialog = null
    }

    override fun parkForConfiguration() = onMain {
        if (window != null && !parked) {
            parked = true
            window?.visibility = View.GONE
        }
    }

    override fun restoreAfterConfiguration() = onMain {
        if (parked) {
            parked = false
            window?.visibility = View.VISIBLE
        }
    }

    private fun rebuildBar(context: Context) {
        val root = window ?: return
        bar?.let(root::removeView)
        barState = host.state()
        val newBar = host.buttons(context) { action ->
            if (action == FloatingAction.EXIT) hide() else host.perform(context, action)
            // The bar's buttons follow the script state the action led to.
            main.post { if (window != null) rebuildBar(context) }
        }
        root.addView(newBar, 1)
        bar = newBar
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
