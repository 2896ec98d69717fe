/*
 * Bundles several deferred actions in one function type, chosen by kind, and casts first and
 * second to what that kind needs. Kind 0 copies binding fields into a snapshot. Kind 1 stores a
 * device registration result, and kind 2 applies a chosen script entry to the settings screen. Any
 * other kind reports whether an update offer is installed or its package is fully downloaded.
 */
package app.device

import android.content.Context
import app.license.DeviceCommandHandler
import app.dranorel.Snapshot
import app.script.LuaTestRunner
import app.script.ScriptEntries
import app.script.ScriptEntry
import app.update.HotUpdateStore
import app.update.UpdateOffer
import com.ixrelor.android.settings.FloatingSettingsActivity
import java.io.File

class MultiTaskLambda(
    private val kind: Int,
    private val first: Any,
    private val second: Any?,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // A null binding sets the control code and device name to empty strings instead of
                // keeping the old values.
                val binding = second as DeviceBindingStatus?
                (first as Snapshot).copy(
                    controlCode = binding?.controlCode.orEmpty(),
                    deviceName = binding?.deviceName.orEmpty(),
                )
            }
            1 -> {
                val handler = first as DeviceCommandHandler<DeviceIdentityStore>
                val primary = handler.primary
                val result = second as DeviceRegisterResult
                val accepted = result.accepted
                val authorized = result.authorized
                val licenseKey = result.licenseKey
                primary.saveLicense(licenseKey, accepted, authorized)
                // The license is saved in every case, but activation only for an authorized result
                // with a non-blank key.
                if (authorized && licenseKey.isNotBlank()) {
                    primary.saveActivation(result.activationId, licenseKey)
                }
                // apply writes the trial expiry in the background, and this branch returns Unit.
                primary.preferences
                    .edit()
                    .putString("trial_expires_at", result.trialExpiresAt)
                    .apply()
            }
            2 -> {
                val entry = second as ScriptEntry
                val activity = first as FloatingSettingsActivity
                ScriptEntries.saveScriptEntry(activity, entry)
                // The entry is saved before the runner attaches and the UI rebuilds, so both see
                // the new entry.
                LuaTestRunner.attach(activity.applicationContext)
                activity.buildUi()
            }
            else -> {
                val context = first as Context
                val offer = second as UpdateOffer
                // Installed, or a pending package that matches the offer is fully downloaded
                synchronized(HotUpdateStore) {
                    HotUpdateStore.validateOffer(offer)
                    HotUpdateStore.isOfferInstalled(context, offer) || run {
                        val pending = HotUpdateStore.readJsonFile(context, offer.componentId, "pending.json")
                        if (pending == null) {
                            false
                        } else {
                            val packageFile = File(
                                HotUpdateStore.versionDirectory(context, offer.componentId, offer.versionCode),
                                "package.bin",
                            )
                            // A download counts only if pending.json matches the offer and
                            // package.bin has exactly offer.size bytes. For example, a 4096-byte
                            // offer with a 4000-byte file yields false.
                            HotUpdateStore.matchesOffer(pending, offer) &&
                                packageFile.isFile &&
                                packageFile.length() == offer.size
                        }
                    }
                }
            }
        }
    }
}
