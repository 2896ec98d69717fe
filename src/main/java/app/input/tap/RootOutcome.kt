package app.input.tap

/** How a root request ended: no root shell, a root command that failed, or success. */
enum class RootOutcome {
    SUCCESS,
    AUTHORIZATION_FAILED,
    COMMAND_FAILED,
}
