/*
 * A one-argument function over File chosen by kind: 0 tells whether the file is a regular file,
 * and 1 or any other value returns its absolute path quoted for the shell.
 */
package app.storage

import java.io.File
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class FileFilterLambda(arity: Int, val kind: Int) : Lambda<Any>(arity), Function1<File, Any> {

    companion object {
        val IS_FILE_FILTER = FileFilterLambda(1, 0)
        val QUOTED_PATH = FileFilterLambda(1, 1)
        val QUOTED_ROOT_PATH = FileFilterLambda(1, 2)
    }

    override fun invoke(file: File): Any {
        return when (kind) {
            0 -> file.isFile
            1 -> SharedStorage.shellQuote(file.absolutePath)
            else -> SharedStorage.shellQuote(file.absolutePath)
        }
    }
}
