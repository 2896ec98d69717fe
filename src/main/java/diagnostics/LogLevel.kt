package diagnostics

/** Logger levels from the most to the least verbose. */
enum class LogLevel {
    INFO,
    WARN,
    ERROR;

    /** An entry of [entryLevel] is written when it is at least as severe as this level. */
    fun isEnabledFor(entryLevel: LogLevel): Boolean = entryLevel.ordinal >= ordinal
}
