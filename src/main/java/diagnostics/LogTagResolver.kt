package diagnostics

object LogTagResolver {
    val current: ThreadLocal<Snapshot?> = ThreadLocal()

    fun resolveTag(tag: String): Snapshot {
        val snapshot = current.get()
        // Explicit tag first, then the thread's snapshot tag, else "android".
        val resolved = tag.trim().ifBlank { snapshot?.tag?.takeIf(String::isNotBlank) ?: "android" }
        return Snapshot(commandId = snapshot?.commandId, tag = resolved)
    }
}
