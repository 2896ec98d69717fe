/*
 * Lists the actions an account screen reports back through its Consumer callback.
 */
package com.ixrelor.core.api

enum class AccountAction {
    OVERLAY_PERMISSION,
    SHOW_BALL,
    ROOT_PERMISSION,
    SETTINGS,
    START,
    ACTIVATE,
    BIND,
    SHARED,
    SAVE_ALIAS,
    RESET,
}
