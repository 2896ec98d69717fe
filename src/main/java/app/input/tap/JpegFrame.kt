/*
 * Pairs one frame's byte array with a Long sequence number.
 */
package app.input.tap

data class JpegFrame(
    val bytes: ByteArray,
    val sequence: Long
)
