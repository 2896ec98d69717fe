// Stand-in for the Android launcher and system (outside the project): starts the stand-in device
// server, points the app's server address setting at it, lets Robolectric create the manifest's
// FreemanApplication, launches MainActivity as the launcher would (then, on request, the debug or
// script-config screen) and prints the texts each shows. Like Android it starts the services the
// app asks for and, when the app ends its process to restart, starts the application again.
//   mvn -B -q test -Dtest=StartApp -Dstart.screen=home|settings|config [-Dserver.port=N] [-Dstart.seconds=N]
package stubs.launcher

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.device.ServerSettings
import app.input.tap.RootProcessManager
import com.ixrelor.android.app.FreemanApplication
import com.ixrelor.android.app.MainActivity
import com.ixrelor.android.settings.FloatingSettingsActivity
import com.ixrelor.android.settings.LuaScriptConfigActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowProcess
import stubs.server.DeviceServer

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        DeviceServer(System.getProperty("server.port", "0").toInt()).start().use { server ->
            val app = org.robolectric.RuntimeEnvironment.getApplication() as FreemanApplication
            ServerSettings.setBaseUrl(app, server.baseUrl)
            // The device's root shell is the stand-in in stubs/rootshell, not this machine's su.
            if (System.getProperty("freeman.rootShell") == null) RootProcessManager.shellCommand = listOf("sh", "stubs/rootshell/su")
            println("== device server stand-in at ${server.baseUrl}")
            val screen = when (val name = System.getProperty("start.screen", "home")) {
                "home" -> null
                "settings" -> FloatingSettingsActivity::class.java
                "config" -> LuaScriptConfigActivity::class.java
                else -> error("start.screen must be home, settings or config, not $name")
            }
            val limit = System.getProperty("start.seconds", "30").toLong() * 1000
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
            var controller: ActivityController<out Activity> = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
            var texts = settle(controller.get(), limit)
            var restarts = 0
            // The app may end its process to start again (ProcessRestarter). Do what Android does:
            // a new application start, then the activity it asked for.
            while (ShadowProcess.wasKilled(Process.myPid()) && restarts++ < 3) {
                ShadowProcess.clearKilledProcesses()
                val next = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull() ?: launch
                show(controller.get(), texts)
                println("== process restarted by the app")
                controller.pause().stop().destroy()
                services.values.forEach { it.destroy() }
                services.clear()
                app.onCreate()
                controller = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup()
                texts = settle(controller.get(), limit)
            }
            show(controller.get(), texts)
            if (screen != null) {
                // The requested screen opens over the home, as from its button.
                controller.pause()
                val opened = Robolectric.buildActivity(screen, Intent(app, screen)).setup().get()
                show(opened, settle(opened, limit))
            }
        }
    }

    private fun show(activity: Activity, texts: List<String>) {
        println("== ${activity.javaClass.simpleName}")
        texts.forEach(::println)
    }

    /** Runs the main looper until the screen's texts stay the same for two seconds (or the limit). */
    private fun settle(activity: Activity, limitMillis: Long): List<String> {
        val deadline = System.currentTimeMillis() + limitMillis
        var texts = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            startRequestedServices()
            val now = texts(activity.window.decorView)
            if (now != texts) {
                texts = now
                stableSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - stableSince >= 2_000) {
                break
            }
            Thread.sleep(100)
        }
        return texts
    }

    /** Starts the services the app asked for, as Android would; a running one gets the new start. */
    private fun startRequestedServices() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val controller = services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    private fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        return when (view) {
            is EditText -> listOf("<${view.text.ifEmpty { view.hint ?: "" }}>")
            is Button -> listOf("[${view.text}]")
            is TextView -> if (view.text.isNullOrBlank()) emptyList() else listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
