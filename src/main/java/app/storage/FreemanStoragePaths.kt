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
) {
    /** The root under the name the runtime and settings code use. */
    val rootDir: File
        get() = root

    val configDir: File
        get() = config

    /** Where script packages and the runtime's script storage live. */
    val scriptRoot: File
        get() = scripts

    /** Crash reports, kept apart from other logs so pruning only touches them; created on first use. */
    val crashDir: File
        get() = File(log, "crash").apply { mkdirs() }
}
