/*
 * Maps an activated license to its license key for joinToString. Both shared instances return
 * licenseKey, whatever selectorKind holds.
 */
package app.control

import app.device.ActivatedLicense

class ItemFieldSelector : (ActivatedLicense) -> CharSequence {
    @JvmField val selectorKind: Int

    constructor(kind: Int) {
        selectorKind = kind
    }

    override fun invoke(item: ActivatedLicense): CharSequence {
        return item.licenseKey
    }

    companion object {
        @JvmField val FIRST_FIELD = ItemFieldSelector(kind = 0)
        @JvmField val SECOND_FIELD = ItemFieldSelector(kind = 1)
    }
}
