/*
 * Groups an ABI name and SDK level with a directory and a binary File.
 */
package app.input.tap

import java.io.File

data class MinicapInstall(
    val abi: String,
    val sdk: Int,
    val directory: File,
    val binary: File
)
