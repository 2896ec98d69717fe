package app.storage

/** The shared directory cannot be read or written; the message is shown to the user. */
class SharedStorageException(message: String) : IllegalStateException(message)
