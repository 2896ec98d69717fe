package app.license

import app.device.DeviceIdentityStore
import app.dranorel.AccountScreen
import com.ixrelor.core.api.AccountState
import com.ixrelor.core.api.AccountUi

/** The account UI the app runs with, and the AccountState it is handed. */
object AccountSupport {
    fun getAccountUi(): AccountUi = AccountScreen.INSTANCE

    /**
     * The licence fields come from the identity store, the drafts and flags from the screen. The
     * confirmed code is the bound control code ("" while none is bound). licenseMessage is shown
     * when the screen has no activation status of its own.
     */
    fun buildAccountState(
        store: DeviceIdentityStore,
        savedAlias: String,
        aliasDraft: String,
        codeDraft: String,
        licenseDraft: String,
        licenseMessage: String?,
        writing: Boolean,
        activating: Boolean,
        resetting: Boolean,
        pendingReset: Boolean,
        activationStatus: String,
        bindStatus: String,
        aliasError: String,
        deviceId: String,
    ): AccountState {
        val preferences = store.preferences
        return AccountState(
            deviceId = deviceId,
            authorized = store.isAuthorized(),
            licenseKey = store.getLicenseKey(),
            trialExpiresAt = preferences.getString("trial_expires_at", "").orEmpty(),
            deviceExpireAt = preferences.getString("device_expire_at", "").orEmpty(),
            quotaRemaining = if (preferences.contains("shared_quota_remaining")) {
                preferences.getInt("shared_quota_remaining", 0)
            } else {
                null
            },
            activatedLicenses = preferences.getString("activated_licenses", "").orEmpty(),
            savedAlias = savedAlias,
            aliasDraft = aliasDraft,
            codeDraft = codeDraft,
            licenseDraft = licenseDraft,
            confirmedCode = store.getControlCode(),
            activating = activating,
            writing = writing,
            resetting = resetting,
            pendingReset = pendingReset,
            activationStatus = activationStatus.ifBlank { licenseMessage.orEmpty() },
            bindStatus = bindStatus,
            aliasError = aliasError,
        )
    }
}
