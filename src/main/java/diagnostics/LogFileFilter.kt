package diagnostics

import java.io.File
import java.io.FileFilter

/** Regular files only; subdirectories are never pruned. */
internal class LogFileFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isFile
}

/** Newest first, so the oldest file is the last entry; equal times order by name, newest first. */
internal class LastModifiedComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        second.lastModified().compareTo(first.lastModified()).takeIf { it != 0 }
            ?: second.name.compareTo(first.name)
}
