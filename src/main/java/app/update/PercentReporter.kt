/*
 * Converts one item's 0–100 percent into overall progress; for example, step 1 at 50% of 4 items
 * reports (100+50)/4 = 37.
 */
package app.update

import app.script.ReportCallback

class PercentReporter(
    private val listener: ReportCallback,
    private val stepIndex: Int,
    private val items: List<*>,
) : (Int, String) -> Unit {
    override fun invoke(itemPercent: Int, message: String) {
        listener(
            (stepIndex * 100 + itemPercent) / items.size,
            message,
        )
    }
}
