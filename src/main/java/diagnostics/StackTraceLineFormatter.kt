/*
 * Formats one stack frame as an indented "at" line for LogWriter's detail text.
 */
package diagnostics

internal object StackTraceLineFormatter {
    operator fun invoke(element: StackTraceElement): String = "  at $element"
}
