// Stand-in for the device server, which lives outside the project: a small HTTP server on
// 127.0.0.1 answering every path the app calls, in the {"success","message","data"} envelope,
// with its state kept in memory. Licence answers always refuse.
// Run alone: DeviceServer.main([port]) (or -Dserver.port=N); port 0 takes any free port.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DeviceServer(port: Int = 0) : AutoCloseable {
    /** An answer with this status and message in the error envelope. */
    class ApiError(val status: Int, override val message: String) : RuntimeException(message)

    class Device(
        val deviceId: String,
        var sessionId: String,
        var installInstanceId: String,
        var fingerprintHash: String,
        var deviceName: String,
        var deviceGroup: String,
        var updatePublicKeyBase64: String,
        var recoveryToken: String,
        val registeredAt: String,
    )

    class Binding(val controlCode: String, var deviceName: String)

    class Heartbeat(val deviceId: String, val fields: JSONObject, val at: String)

    class Command(
        val commandId: Long,
        val deviceId: String,
        val commandType: String,
        val payload: String,
        var status: String,
        var resultMessage: String = "",
    )

    class LogEntry(val deviceId: String, val commandId: Long?, val level: String, val tag: String, val message: String)

    class Task(val taskId: Long, val deviceId: String, val packageId: String, val events: MutableList<JSONObject> = ArrayList())

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val lock = Any()
    private val ids = AtomicLong(1000)

    /** Group-control codes and the name of the group each one enters. */
    val groups = linkedMapOf("123456" to "测试一组", "234567" to "测试二组", "888888" to "默认共享组")
    val devices = LinkedHashMap<String, Device>()
    val bindings = LinkedHashMap<String, Binding>()
    val defaultShared = LinkedHashMap<String, String>()
    /** Old device id to the id issued in its place. */
    val resets = LinkedHashMap<String, String>()
    val heartbeats = ArrayList<Heartbeat>()
    val commands = LinkedHashMap<Long, Command>()
    val logs = ArrayList<LogEntry>()
    val tasks = LinkedHashMap<Long, Task>()
    val securityEvents = ArrayList<JSONObject>()
    /** The update packages offered to devices. */
    val packages = UpdatePackages()

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        http.createContext("/") { exchange -> serve(exchange) }
        http.executor = Executors.newCachedThreadPool { Thread(it, "device-server").apply { isDaemon = true } }
    }

    fun start(): DeviceServer = apply { http.start() }

    override fun close() = http.stop(0)

    /** Queues a command the device receives with its next heartbeat; returns the command id. */
    fun queueCommand(deviceId: String, commandType: String, payload: String): Long = synchronized(lock) {
        val command = Command(ids.incrementAndGet(), deviceId, commandType, payload, "QUEUED")
        commands[command.commandId] = command
        command.commandId
    }

    /** How many requests each path received. */
    private val requests = java.util.concurrent.ConcurrentHashMap<String, Int>()

    fun requestCount(path: String): Int = requests[path] ?: 0

    private fun serve(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            requests.merge(path, 1, Int::plus)
            if (exchange.requestMethod == "GET") {
                val download = packages.download(path.removePrefix(DOWNLOAD_PREFIX))
                when {
                    path == "/api/health" -> send(exchange, 200, envelope(true, "ok", JSONObject().put("service", "device-server").put("status", "UP")))
                    path.startsWith(DOWNLOAD_PREFIX) && download != null -> sendBytes(exchange, download)
                    else -> throw ApiError(404, "not found: $path")
                }
                return
            }
            if (exchange.requestMethod != "POST") throw ApiError(405, "method not allowed")
            val text = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val body = try {
                JSONObject(text)
            } catch (_: JSONException) {
                throw ApiError(400, "invalid json")
            }
            val data = synchronized(lock) { route(path, body) }
            send(exchange, 200, envelope(true, "ok", data))
        } catch (error: ApiError) {
            send(exchange, error.status, envelope(false, error.message, null))
        } catch (error: Throwable) {
            send(exchange, 500, envelope(false, "${error.javaClass.simpleName}: ${error.message}", null))
        } finally {
            exchange.close()
        }
    }

    private fun route(path: String, body: JSONObject): JSONObject {
        val segments = path.trim('/').split('/')
        return when {
            path == "/api/device/register" -> register(body)
            path == "/api/device/heartbeat" -> heartbeat(body)
            // Licence answers need no registered device: every id is refused.
            path == "/api/auth/status" -> refusal(required(body, "deviceId"), "")
            path == "/api/auth/check" -> refusal(required(body, "deviceId"), required(body, "licenseKey"))
            path == "/api/auth/script-start" -> {
                val deviceId = required(body, "deviceId")
                required(body, "startRequestId")
                refusal(deviceId, "").put("runSessionId", "")
            }
            path == "/api/auth/transfer/prepare" -> {
                required(body, "targetDeviceId")
                required(body, "licenseKey")
                // No licence exists here, so there is never a card to move.
                JSONObject().put("transferRequired", false)
            }
            path == "/api/auth/transfer/confirm" -> {
                required(body, "targetDeviceId")
                required(body, "confirmId")
                throw ApiError(404, "license not found")
            }
            path == "/api/device/control/bind" -> bind(body)
            path == "/api/device/control/alias" -> {
                val binding = boundUnder(body)
                binding.deviceName = required(body, "deviceName")
                JSONObject().put("deviceName", binding.deviceName)
            }
            path == "/api/device/control/alias/query" -> JSONObject().put("deviceName", boundUnder(body).deviceName)
            path == "/api/device/control/binding/status" -> bindingStatus(body)
            path == "/api/device/control/default-shared/bind" -> {
                val device = knownDevice(body, "deviceId")
                val code = required(body, "controlCode")
                if (code !in groups) throw ApiError(404, "control code not found")
                defaultShared[device.deviceId] = code
                JSONObject().put("deviceId", device.deviceId).put("controlCode", code).put("groupName", groups[code])
            }
            path == "/api/device/reset" -> reset(body)
            segments.size == 6 && path.startsWith("/api/device/") && segments[3] == "commands" && segments[5] == "receipt" ->
                receipt(segments[2], segments[4], body)
            path == "/api/log/upload" -> {
                val device = knownDevice(body, "deviceId")
                val commandId = if (body.isNull("commandId")) null else body.getLong("commandId")
                logs += LogEntry(device.deviceId, commandId, required(body, "level"), body.optString("tag"), body.optString("message"))
                JSONObject().put("stored", logs.size)
            }
            path == "/api/updates/check" -> updateCheck(body)
            path == "/api/updates/bootstrap/check" -> {
                val componentId = required(body, "componentId")
                val current = if (body.has("currentVersionCode")) body.getLong("currentVersionCode") else null
                val offer = packages.offer(componentId, current, quarantined(body), required(body, "updatePublicKeyBase64"))
                offer?.put("available", true) ?: JSONObject().put("available", false)
            }
            segments.size == 5 && path.startsWith("/api/updates/tasks/") && segments[4] == "events" -> {
                val task = segments[3].toLongOrNull()?.let { tasks[it] } ?: throw ApiError(404, "update task not found")
                if (body.optString("deviceId") != task.deviceId) throw ApiError(403, "task belongs to another device")
                required(body, "eventKey")
                task.events += body
                JSONObject().put("taskId", task.taskId).put("status", body.optString("status"))
            }
            path == "/api/updates/security-events" -> {
                knownDevice(body, "deviceId")
                required(body, "riskType")
                securityEvents += body
                JSONObject().put("stored", securityEvents.size)
            }
            else -> throw ApiError(404, "not found: $path")
        }
    }

    private fun register(body: JSONObject): JSONObject {
        // A device that registers without an id gets one here, in the app's own form.
        val deviceId = body.optString("deviceId").ifBlank { newDeviceId() }
        val key = required(body, "updatePublicKeyBase64")
        val device = devices.getOrPut(deviceId) {
            Device(deviceId, "", "", "", "", "", key, "", Instant.now().toString())
        }
        device.sessionId = body.optString("sessionId")
        device.installInstanceId = body.optString("installInstanceId")
        device.fingerprintHash = body.optString("fingerprintHash")
        device.deviceName = body.optString("deviceName")
        device.deviceGroup = body.optString("deviceGroup")
        device.updatePublicKeyBase64 = key
        device.recoveryToken = body.optString("updateRecoveryToken")
        return refusal(deviceId, "", "automatic trial is unavailable")
            .put("accepted", true)
            .put("trialExpiresAt", "")
            .put("recoveryEnrollmentRequired", false)
    }

    private fun heartbeat(body: JSONObject): JSONObject {
        val device = knownDevice(body, "deviceId")
        heartbeats += Heartbeat(device.deviceId, body, Instant.now().toString())
        val command = commands.values.firstOrNull { it.deviceId == device.deviceId && it.status == "QUEUED" }
        command?.status = "DELIVERED"
        val reply = refusal(device.deviceId, "")
            .put("action", if (command != null) "COMMAND" else "NONE")
            .put("nextHeartbeatInSeconds", 30)
        if (command != null) {
            reply.put(
                "command",
                JSONObject()
                    .put("commandId", command.commandId)
                    .put("deviceId", command.deviceId)
                    .put("commandType", command.commandType)
                    .put("payload", command.payload)
                    .put("status", command.status),
            )
        }
        return reply
    }

    private fun bind(body: JSONObject): JSONObject {
        val device = knownDevice(body, "deviceId")
        val code = required(body, "controlCode")
        val groupName = groups[code] ?: throw ApiError(404, "control code not found")
        val name = body.optString("deviceName").ifBlank { bindings[device.deviceId]?.deviceName ?: device.deviceId }
        bindings[device.deviceId] = Binding(code, name)
        return JSONObject().put("controlCode", code).put("groupName", groupName).put("deviceName", name).put("bound", true)
    }

    private fun bindingStatus(body: JSONObject): JSONObject {
        val device = knownDevice(body, "deviceId")
        if (device.recoveryToken != body.optString("recoveryToken")) throw ApiError(403, "manual device rebind required")
        val binding = bindings[device.deviceId] ?: return JSONObject().put("bound", false)
        return JSONObject().put("bound", true).put("controlCode", binding.controlCode).put("deviceName", binding.deviceName)
    }

    private fun reset(body: JSONObject): JSONObject {
        val device = knownDevice(body, "deviceId")
        if (device.updatePublicKeyBase64 != required(body, "updatePublicKeyBase64")) {
            throw ApiError(403, "device update public key does not match")
        }
        val newId = newDeviceId()
        devices.remove(device.deviceId)
        bindings.remove(device.deviceId)
        defaultShared.remove(device.deviceId)
        resets[device.deviceId] = newId
        return JSONObject().put("deviceId", newId)
    }

    private fun receipt(deviceId: String, commandIdText: String, body: JSONObject): JSONObject {
        val command = commandIdText.toLongOrNull()?.let { commands[it] }
        if (command == null || command.deviceId != deviceId) throw ApiError(404, "command not found")
        val status = required(body, "status")
        if (command.commandType == "EXECUTE_QUEUED_DROP" && devices[deviceId]?.sessionId != body.optString("sessionId")) {
            throw ApiError(409, "device token changed")
        }
        // A finished command keeps its result; later receipts only read it back.
        if (command.status !in TERMINAL) {
            command.status = status
            command.resultMessage = body.optString("resultMessage")
        }
        return JSONObject().put("commandId", command.commandId).put("status", command.status)
    }

    private fun updateCheck(body: JSONObject): JSONObject {
        val device = knownDevice(body, "deviceId")
        val versions = body.optJSONObject("currentVersions") ?: JSONObject()
        val key = required(body, "updatePublicKeyBase64")
        val wanted = body.optString("componentId").takeIf { body.has("componentId") }
        val candidates = if (wanted != null) listOf(wanted) else packages.componentIds()
        for (componentId in candidates) {
            val current = if (versions.has(componentId)) versions.getLong(componentId) else null
            val offer = packages.offer(componentId, current, quarantined(body), key) ?: continue
            val task = Task(ids.incrementAndGet(), device.deviceId, offer.getString("packageId"))
            tasks[task.taskId] = task
            return offer.put("available", true).put("taskId", task.taskId)
        }
        return JSONObject().put("available", false)
    }

    /** The licence answer: never authorized, with the reason the app translates. */
    private fun refusal(deviceId: String, licenseKey: String, reason: String = ""): JSONObject {
        val message = reason.ifBlank {
            when {
                licenseKey.isNotBlank() -> "license not found"
                defaultShared.containsKey(deviceId) -> "shared license quota exhausted"
                else -> NO_LICENSE
            }
        }
        return JSONObject()
            .put("deviceId", deviceId)
            .put("authorized", false)
            .put("licenseKey", licenseKey)
            .put("message", message)
            .put("expireAt", "")
            .put("deviceExpireAt", "")
            .put("remainingSeconds", 0)
            .put("licenseType", if (defaultShared.containsKey(deviceId)) "SHARED" else "")
            .put("durationDays", 0)
            .put("quotaRemaining", 0)
            .put("quotaTotal", 0)
            .put("maxDevices", 0)
            .put("activatedLicenses", JSONArray())
    }

    private fun boundUnder(body: JSONObject): Binding {
        val device = knownDevice(body, "deviceId")
        val code = required(body, "controlCode")
        val binding = bindings[device.deviceId]
        if (binding == null || binding.controlCode != code) throw ApiError(404, "device is not bound to control code $code")
        return binding
    }

    private fun knownDevice(body: JSONObject, field: String): Device {
        val deviceId = required(body, field)
        resets[deviceId]?.let { throw ApiError(409, "device was reset; registered again as $it required") }
        return devices[deviceId] ?: throw ApiError(404, "device not registered")
    }

    private fun required(body: JSONObject, field: String): String =
        body.optString(field).ifBlank { throw ApiError(400, "$field required") }

    private fun quarantined(body: JSONObject): Set<String> {
        val array = body.optJSONArray("quarantinedPackageIds") ?: return emptySet()
        return (0 until array.length()).map { array.getString(it) }.toSet()
    }

    private fun newDeviceId(): String {
        while (true) {
            val id = "a" + (1..14).joinToString("") { (0..9).random().toString() }
            if (id !in devices && id !in resets) return id
        }
    }

    private fun envelope(success: Boolean, message: String, data: JSONObject?): JSONObject =
        JSONObject().put("success", success).put("message", message).put("data", data ?: JSONObject.NULL)

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendBytes(exchange: HttpExchange, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val DOWNLOAD_PREFIX = "/api/updates/packages/"
        const val NO_LICENSE = "device has no active license"
        private val TERMINAL = setOf("SUCCEEDED", "FAILED", "CANCELLED")

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("server.port", "8080").toInt()
            val server = DeviceServer(port).start()
            println("device server stand-in listening on ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
