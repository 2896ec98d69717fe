/*
 * Guide cases: missing overlay permission, hidden ball, root permission, root denied.
 */
package com.ixrelor.core.api

enum class PermissionGuide {
    OVERLAY_PERMISSION,
    BALL_HIDDEN,
    ROOT_PERMISSION,
    ROOT_DENIED,
}
