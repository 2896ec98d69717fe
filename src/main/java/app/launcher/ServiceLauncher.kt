package app.launcher

/** The same launcher under the name the home's result posting uses. */
typealias ServiceLauncher = app.service.ServiceLauncher
