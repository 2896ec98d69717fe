package app.dranorel

/** Saved config values are read as text into the config screen's string drafts. */
internal fun MutableMap<String, String>.putAll(values: Map<String, Any>) {
    values.forEach { (key, value) -> put(key, value.toString()) }
}
