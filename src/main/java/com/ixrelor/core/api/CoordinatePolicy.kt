/*
 * Maps screen frames to script coordinates. A Frame holds the source, the size and the clockwise
 * quarter turns. Implementations translate points, write raw pixel rows and produce minitouch
 * points.
 */
package com.ixrelor.core.api

interface CoordinatePolicy {
    data class Point(val x: Int, val y: Int)

    data class Frame(
        val source: ScreenFramePolicy.Source,
        val width: Int,
        val height: Int,
        val clockwiseTurns: Int,
    ) {
        init {
            // Rejects zero or negative sizes and any turn count outside 0..3.
            require(width > 0 && height > 0 && clockwiseTurns in 0..3)
        }

        /**
         * Odd turns swap the axes, so a 1080x1920 frame at one turn is 1920 wide.
         */
        val scriptWidth get() = if (clockwiseTurns % 2 == 0) width else height
        val scriptHeight get() = if (clockwiseTurns % 2 == 0) height else width
    }

    fun frame(source: ScreenFramePolicy.Source, width: Int, height: Int): Frame

    fun displayPoint(frame: Frame, x: Int, y: Int): Point

    fun writeRawRow(frame: Frame, sourceY: Int, row: IntArray, pixels: IntArray)

    fun minitouchPoint(x: Int, y: Int, displayWidth: Int, displayHeight: Int, maxX: Int, maxY: Int): Point
}
