/*
 * Lists the phases of a command's progress, kept apart from its final CommandTerminal outcome.
 */
package com.ixrelor.core.api

enum class CommandPhase {
    RECEIVED,
    RESUMED,
    RUNNING,
    DONE,
    RECEIPT_PENDING,
}
