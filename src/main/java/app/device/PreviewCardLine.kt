package app.device

import org.json.JSONArray

/**
 * Formats one card of a licence-transfer preview as a line of the confirm dialog, for example
 * "1. MONTH K-1 到期 2026-01-01". Kind 0 is that card line.
 */
class PreviewCardLine(
    private val kind: Int,
    private val cards: JSONArray,
) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence {
        val card = cards.getJSONObject(index)
        val expireAt = card.optString("expireAt").ifBlank { "无" }
        return "${index + 1}. ${card.optString("licenseType").ifBlank { "UNKNOWN" }} ${card.optString("licenseKey")} 到期 $expireAt"
    }
}
