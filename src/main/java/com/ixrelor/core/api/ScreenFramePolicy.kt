package com.ixrelor.core.api

/**
 * Where a screen frame comes from; CoordinatePolicy.Frame records it.
 */
interface ScreenFramePolicy {
    enum class Source {
        MINICAP,
        SCREENCAP,
    }
}
