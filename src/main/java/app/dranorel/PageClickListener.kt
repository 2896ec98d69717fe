/*
 * Switches the config screen to the tapped page. Current editor values are saved to the draft
 * first so they survive the rebuild, then the layout and license status refresh, and the auth page
 * also refreshes the alias.
 */
package app.dranorel

import android.view.View
import com.ixrelor.android.settings.LuaScriptConfigActivity
import com.ixrelor.core.api.ConfigPage

class PageClickListener(private val activity: LuaScriptConfigActivity, private val pageIndex: Int, private val page: ConfigPage) : View.OnClickListener {
        override fun onClick(it: View) {
            activity.configEditor?.saveToDraft(activity.configValues)
            activity.selectedPageIndex = pageIndex
            activity.rebuildLayout()
            activity.refreshLicenseStatus()
            if (page.functionName == "freeman_auth") {
                activity.refreshAliasAsync()
            }
        }
    }
