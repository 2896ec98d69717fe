package app.control

/** The home's default shared card binding is BackgroundTask kind 0. */
typealias DefaultSharedBindTask = BackgroundTask
