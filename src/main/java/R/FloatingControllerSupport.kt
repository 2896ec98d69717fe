package R

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/*
 * Context.getSystemService(Class) is nullable in the platform API; the window service always
 * exists for the contexts the floating bar uses.
 */

internal fun WindowManager?.addView(view: View, params: ViewGroup.LayoutParams) =
    checkNotNull(this) { "window service unavailable" }.addView(view, params)

internal fun WindowManager?.removeView(view: View) =
    checkNotNull(this) { "window service unavailable" }.removeView(view)
