package app.device

import java.io.IOException

/**
 * A device API call that failed, always with a message: the server's own message, or the
 * transport failure that stopped the call (then [cause] is set).
 */
open class RequiredMessageException(message: String, cause: Throwable?) : IOException(message, cause) {
    /** The message the server answered with; null when the call failed before an answer. */
    val serverMessage: String?
        get() = if (cause == null) message else null
}

/** The same failure under the name the script start catches. */
typealias DeviceApiException = RequiredMessageException
