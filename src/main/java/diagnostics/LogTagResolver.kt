/*
 * Picks a log tag, falling back from the given tag to this thread's LogContext tag, then
 * "android".
 */
package diagnostics

object LogTagResolver {
    val current: ThreadLocal<LogContext?> = ThreadLocal()

    fun resolveTag(tag: String): LogContext {
        val snapshot = current.get()
        val resolved = tag.trim().ifBlank { snapshot?.tag?.takeIf(String::isNotBlank) ?: "android" }
        return LogContext(commandId = snapshot?.commandId, tag = resolved)
    }
}
