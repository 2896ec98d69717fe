// Stand-in for the Android launcher and device (outside the project): starts the stand-in device
// server, points the app's server address setting at it, lets Robolectric create the manifest's
// FreemanApplication, launches a screen as the launcher would and prints the texts it shows.
//   mvn -B -q test -Dtest=StartApp -Dstart.screen=home|settings|config [-Dserver.port=N] [-Dstart.seconds=N]
package stubs.launcher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.device.ServerSettings
import com.ixrelor.android.app.FreemanApplication
import com.ixrelor.android.app.MainActivity
import com.ixrelor.android.settings.FloatingSettingsActivity
import com.ixrelor.android.settings.LuaScriptConfigActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.DeviceServer

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        DeviceServer(System.getProperty("server.port", "0").toInt()).start().use { server ->
            val app = org.robolectric.RuntimeEnvironment.getApplication() as FreemanApplication
            ServerSettings.setBaseUrl(app, server.baseUrl)
            println("== device server stand-in at ${server.baseUrl}")
            val screen = when (val name = System.getProperty("start.screen", "home")) {
                "home" -> MainActivity::class.java
                "settings" -> FloatingSettingsActivity::class.java
                "config" -> LuaScriptConfigActivity::class.java
                else -> error("start.screen must be home, settings or config, not $name")
            }
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen)
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            println("== ${screen.simpleName}")
            settle(activity, System.getProperty("start.seconds", "30").toLong() * 1000).forEach(::println)
        }
    }

    /** Runs the main looper until the screen's texts stay the same for two seconds (or the limit). */
    private fun settle(activity: Activity, limitMillis: Long): List<String> {
        val deadline = System.currentTimeMillis() + limitMillis
        var texts = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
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
