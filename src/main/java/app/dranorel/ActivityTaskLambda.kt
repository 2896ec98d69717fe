/*
 * Runs one of three actions on a LuaScriptConfigActivity, picked by kind: 0 resumes the script
 * flow and closes, 1 saves and exits, and any other value saves the draft and device name first.
 */
package app.dranorel

import com.ixrelor.android.settings.LuaScriptConfigActivity
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ActivityTaskLambda(
    val activity: LuaScriptConfigActivity,
    val kind: Int,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> {
                activity.resumeScriptFlow()
                activity.finish()
            }
            1 -> {
                activity.saveAndExit()
            }
            else -> {
                // Does nothing while no account is set or a save or config task is still running.
                if (activity.getAccount() == null || activity.saving || activity.configBusy) return
                activity.configEditor?.saveToDraft(activity.configValues)
                val nameCandidate = activity.deviceNameInput?.text?.toString() ?: activity.deviceNameDraft
                val name = nameCandidate?.trim()
                if (name != null && name != activity.lastDeviceName) {
                    // A kind-1 instance is the callback, so saveAndExit runs once the alias has
                    // been saved.
                    activity.saveAlias(ActivityTaskLambda(activity, 1))
                } else {
                    activity.saveAndExit()
                }
            }
        }
    }
}
