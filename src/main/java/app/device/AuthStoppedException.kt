package app.device

/** The server ended the run's authorization; the run stops as expired. */
class AuthStoppedException(message: String) : IllegalStateException(message)
