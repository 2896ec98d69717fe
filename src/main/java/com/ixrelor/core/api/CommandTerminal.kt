/*
 * Lists the three final outcomes a command can end with.
 */
package com.ixrelor.core.api

enum class CommandTerminal {
    SUCCEEDED,
    FAILED,
    CANCELLED,
}
