/*
 * Carries the command id and tag that LogWriter attaches to each forwarded entry.
 */
package diagnostics

data class LogContext(val commandId: Long?, val tag: String)
