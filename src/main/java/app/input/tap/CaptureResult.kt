/*
 * Immutable value pairing a captured Bitmap with two Long timing fields.
 */
package app.input.tap

import android.graphics.Bitmap

data class CaptureResult(
    val bitmap: Bitmap,
    val waitMs: Long,
    val decodeMs: Long
)
