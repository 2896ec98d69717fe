package app.device

/** The link to the licence server was lost during a run; the run pauses until it returns. */
class AuthLinkLostException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
