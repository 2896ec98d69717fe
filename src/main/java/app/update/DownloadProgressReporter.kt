/*
 * Turns downloaded and total byte counts into progress values from 10 to 35, and notifies the
 * listener only when that value changes.
 */
package app.update

class DownloadProgressReporter(
    private var lastPercent: Int,
    private val listener: (Int, String) -> Unit,
    private val title: String,
    private val offer: UpdateOffer,
) : (Long, Long) -> Unit {
    override fun invoke(downloaded: Long, total: Long) {
        // For example, 512 of 1024 bytes gives 25*512/1024 = 12, plus 10 = 22; total must be
        // nonzero.
        val progress = ((downloaded * 25L) / total).toInt().coerceIn(0, 25) + 10
        if (progress != lastPercent) {
            lastPercent = progress
            listener(progress, "正在下载 $title ${offer.version}")
        }
    }
}
