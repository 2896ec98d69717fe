/*
 * Pairs a command's status string with a message string.
 */
package com.ixrelor.core.api

data class CommandProgress(
    val status: String,
    val message: String,
)
