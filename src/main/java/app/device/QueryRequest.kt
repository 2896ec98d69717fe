package app.device

/** The status query of [DeviceApiClient.queryDeviceStatus] under the name the config screen uses. */
typealias QueryRequest = AuthStatusRequest
