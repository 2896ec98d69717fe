package app.control

/** The home's licence status refresh is DeviceBindTask2's MainActivity mode. */
typealias LicenseStatusTask = DeviceBindTask2
