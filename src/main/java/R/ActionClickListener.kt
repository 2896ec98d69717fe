/*
 * Click handler for two kinds of button: kind 0 passes a floating-bar action to
 * FloatingController, and any other kind copies an account's device ID to the clipboard.
 */
package R

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.ixrelor.core.api.AccountState
import com.ixrelor.core.api.RuntimeEnvironment

class ActionClickListener(
    private val context: Context,
    private val target: Any,
    private val kind: Int,
) : View.OnClickListener {
    /**
     * The target is cast according to kind, so a kind paired with the wrong target throws
     * ClassCastException at click time. The clipboard branch also needs the context to be an
     * Activity.
     */
    override fun onClick(view: View) {
        when (kind) {
            0 -> FloatingController.perform(context, target as RuntimeEnvironment.FloatingAction)
            else -> {
                val manager = (context as Activity).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(ClipData.newPlainText("设备号", (target as AccountState).deviceId))
            }
        }
    }
}
