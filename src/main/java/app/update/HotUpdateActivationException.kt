package app.update

/**
 * A staged script package could not be activated; the script start stops with this message.
 */
class HotUpdateActivationException(message: String, cause: Throwable?) : IllegalStateException(message, cause)
