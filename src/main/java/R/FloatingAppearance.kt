/*
 * Floating bar styling that loadAppearance parses from floating.properties.
 */
package R

data class FloatingAppearance(
    @JvmField val labels: Map<String, String>,
    @JvmField val actionWidthDp: Int,
    @JvmField val textSizeSp: Int,
    @JvmField val textColor: Int,
    @JvmField val backgroundColor: Int,
)
