package app.storage

import java.io.File

/**
 * All directories sit directly under root; "res" and exports/snapshots are created but not held
 * here.
 */
data class FreemanStoragePaths(
    val root: File,
    val config: File,
    val log: File,
    val scripts: File,
    val backup: File,
    val exports: File,
)
