package app.control

import android.view.View

/**
 * Forwards every click to the stored callback; each kind value, including unknown ones, does the
 * same.
 */
class ClickAction(val onClick: () -> Unit, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> onClick.invoke()
            1 -> onClick.invoke()
            else -> onClick.invoke()
        }
    }
}
