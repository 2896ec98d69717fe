/*
 * Keeps this install's device id and licence state in a private SharedPreferences file. The id
 * comes from preferences, then from DeviceIdentityService recovery, then from a fresh random
 * value. Writes to the id run under a lock that every instance shares. replaceDeviceId and
 * runIfDeviceUnchanged act only when the current id equals the expected one and markPendingReset
 * has stored no reset id.
 */
package app.device

import android.content.Context
import android.content.SharedPreferences
import app.control.RunSessionTask
import app.dranorel.AccountScreen
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

class DeviceIdentityStore(context: Context) {
    private val context = context.applicationContext
    val preferences = this.context.getSharedPreferences("freeman_device_identity", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    fun getDeviceId(): String {
        // This read takes no lock. The second read under the lock stops two threads from saving
        // different new ids.
        readStoredDeviceId()?.let { return it }

        return synchronized(lock) {
            // A recovered id is saved with commit, so a failed write throws instead of returning
            // an id that was never saved.
            readStoredDeviceId() ?: DeviceIdentityService.readRecoveredDeviceId(context)?.also { recovered ->
                check(preferences.edit().putString("device_id", recovered).commit()) { "无法保存设备号" }
            } ?: createDeviceId()
        }
    }

    private fun createDeviceId(): String {
        val id = newDeviceId()
        synchronized(lock) {
            check(preferences.edit().putString("device_id", id).commit()) { "无法保存设备号" }
        }
        return id
    }

    fun getLicenseKey(): String = preferences.getString("license_key", "").orEmpty()

    fun isAuthorized(): Boolean = preferences.getBoolean("authorized", false)

    fun isRegistered(): Boolean = preferences.getBoolean("registered", false)

    fun saveLicense(licenseKey: String, registered: Boolean, authorized: Boolean) {
        val editor = preferences.edit()
            .putBoolean("registered", registered)
            .putBoolean("authorized", authorized)
            .putString("license_key", licenseKey)
        // Compares with the stored key before the edit applies. Switching from K1 to K2 drops the
        // shared quota, while saving K1 again keeps it.
        if (preferences.getString("license_key", "") != licenseKey) {
            editor.remove("shared_quota_remaining")
        }
        if (!authorized || licenseKey.isBlank()) {
            editor.putString("device_expire_at", "").putString("activated_licenses", "").remove("shared_quota_remaining")
        }
        editor.apply()
    }

    fun saveActivation(deviceExpireAt: String, activatedLicenses: String) {
        preferences.edit()
            .putString("device_expire_at", deviceExpireAt)
            .putString("activated_licenses", activatedLicenses)
            .apply()
    }

    fun bindDeviceId(deviceId: String) {
        if (deviceId.isBlank()) return
        synchronized(lock) {
            val previous = preferences.getString("device_id", "").orEmpty()
            DeviceIdentityService.saveDeviceId(context, deviceId)
            val editor = preferences.edit().putString("device_id", deviceId)
            // A first bind over an empty id keeps the existing licence flags. Only a switch
            // between two different ids wipes them.
            if (previous.isNotBlank() && previous != deviceId) {
                editor.putBoolean("registered", false)
                    .putBoolean("authorized", false)
                    .putString("license_key", "")
                    .putString("trial_expires_at", "")
                editor.putString("device_expire_at", "")
                    .putString("activated_licenses", "")
                    .remove("shared_quota_remaining")
            }
            editor.apply()
        }
    }

    fun replaceDeviceId(expectedDeviceId: String, newDeviceId: String): Boolean = synchronized(lock) {
        // getDeviceId may itself create and store an id before this comparison runs.
        if (getDeviceId() != expectedDeviceId || getPendingResetDeviceId().isNotBlank()) return false
        bindDeviceId(newDeviceId)
        true
    }

    fun <T> runIfDeviceUnchanged(expectedDeviceId: String, save: () -> T): T = synchronized(lock) {
        // Throws IllegalStateException instead of returning. save runs while the lock is held, so
        // the id cannot change during it.
        check(getDeviceId() == expectedDeviceId && getPendingResetDeviceId().isBlank()) {
            "设备号已变化或本地重置未完成，请重新操作"
        }
        save()
    }

    fun getPendingResetDeviceId(): String = preferences.getString("pending_reset_device_id", "").orEmpty()

    fun markPendingReset(deviceId: String) {
        synchronized(lock) {
            // commit is synchronous, so the reset marker is written before this returns, or an
            // exception is thrown.
            check(preferences.edit().putString("pending_reset_device_id", deviceId).commit()) { "重置进度保存失败" }
        }
    }

    // Accepts only ids of the generated form: 'a' followed by 14 lowercase letters or digits.
    fun readStoredDeviceId(): String? = preferences.getString("device_id", null)
        ?.takeIf {
            it.length == 15 && it.first() == 'a' && it.all { character -> character in DEVICE_ID_CHARS }
        }

    /**
     * Yields 15 characters: 'a' plus 14 draws from 36 symbols, which matches the check in
     * readStoredDeviceId.
     */
    private fun newDeviceId(): String = buildString(15) {
        append('a')
        repeat(14) {
            append(DEVICE_ID_CHARS[random.nextInt(DEVICE_ID_CHARS.length)])
        }
    }

    /** The group-control code bound in the app settings; "" when none is bound. */
    fun getControlCode(): String = AccountScreen.INSTANCE.loadSettings(context).controlCode

    /** Another name for [saveLicense]. */
    fun saveAuthorization(licenseKey: String, registered: Boolean, authorized: Boolean) =
        saveLicense(licenseKey, registered, authorized)

    /** Saves a licence answer of the server together with the registration it was asked under. */
    fun saveServerConfig(registration: DeviceRegistrationOutcome, response: AuthCheckResult) {
        RunSessionTask(this, registration, response, 0).invoke()
    }

    companion object {
        private const val DEVICE_ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
        /**
         * Kept in the companion, so every DeviceIdentityStore in the process locks on the same
         * monitor.
         */
        private val lock = Any()
        /**
         * Created once per process when the companion initializes, so it differs on each app
         * start.
         */
        val sessionId = UUID.randomUUID().toString()

        fun sha256Hex(value: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            // Formatting a Byte with %02x shows negative values as unsigned, so -1 becomes ff. The
            // 32 digest bytes therefore always give 64 lowercase hex characters.
            return bytes.joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
