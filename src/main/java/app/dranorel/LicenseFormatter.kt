/*
 * Turns an ActivatedLicense into one display line of type, key and expiry. shortFormat keeps the
 * raw type, while detailFormat maps it through the account UI's licenseType. A blank type becomes
 * "UNKNOWN" and a blank expiry becomes "无"; for example, type "", key "K1" and expiry "" give
 * "UNKNOWN K1 到期 无".
 */
package app.dranorel

import app.device.ActivatedLicense
import app.license.AccountSupport

class LicenseFormatter(private val mode: Int): (ActivatedLicense) -> String {
        companion object {
            val shortFormat = LicenseFormatter(0)
            val detailFormat = LicenseFormatter(1)
        }
        override fun invoke(license: ActivatedLicense): String = when (mode) {
            0 -> {
                val expireDate = license.expireAt.ifBlank { "无" }
                "${license.licenseType.ifBlank { "UNKNOWN" }} ${license.licenseKey} 到期 $expireDate"
            }
            else -> {
                val localizedLicenseType = AccountSupport.getAccountUi().licenseType(license.licenseType.ifBlank { "UNKNOWN" })
                val expireDate = license.expireAt.ifBlank { "无" }
                "$localizedLicenseType ${license.licenseKey} 到期 $expireDate"
            }
        }
    }
