/*
 * Trims a log directory by deleting files from the end of the LastModifiedComparator order until
 * ten or fewer remain and they total 5 MiB or less.
 */
package diagnostics

import java.io.File

internal object LogFileCleaner {
    private const val MAX_FILE_COUNT = 10
    private const val MAX_DIRECTORY_BYTES = 5L * 1024L * 1024L

    @Synchronized
    fun pruneOldFiles(directory: File) {
        val files = directory.listFiles(LogFileFilter())?.sortedWith(LastModifiedComparator())?.toMutableList()
            ?: return
        var totalBytes = files.sumOf { it.length() }
        // One file is always kept, even if oversized; a failed delete still drops that file from
        // the list, so its bytes stay counted.
        while (files.size > 1 && (files.size > MAX_FILE_COUNT || totalBytes > MAX_DIRECTORY_BYTES)) {
            val oldest = files.removeAt(files.lastIndex)
            val size = oldest.length()
            if (oldest.delete()) totalBytes -= size
        }
    }
}
