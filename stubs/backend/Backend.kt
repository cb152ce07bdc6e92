// Stand-in for the survey backend that the app calls (data/remote/SurveyApi, data/Activation,
// sync/SyncEngine): a small HTTP server on the loopback address, written from those calls, that
// keeps its state in memory and reads its activation codes and study packages from
// stubs/backend/data. Not a copy of any real server.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Serves on [port] (0: any free port) of the loopback address from construction until [close].
 * The JDK's server puts a Date header on every answer, which the app anchors its clock on.
 */
class Backend(port: Int = 0, dataDir: File = File("stubs/backend/data")) : Closeable {

    class Device(
        val id: Long,
        val token: String,
        val androidId: String,
        val interviewer: JsonObject,
        val signingKey: PublicKey,
        val signingKeyLevel: String,
        /** "active" or "revoked". */
        var state: String = "active",
        /** The last body of POST /device/status. */
        var status: JsonObject? = null,
    )

    class CheckIn(val deviceId: Long, val request: JsonObject, val confirmedAt: Long, var end: JsonObject? = null)

    class Photo(val checkInId: String, val category: String, val sha256: String, val bytes: ByteArray, val parts: Map<String, String>)

    private class Study(val meta: JsonObject, val definition: JsonObject, val fieldwork: JsonObject)

    private class Refusal(val status: Int, val code: String, val retryAfterSeconds: Long? = null) : Exception(code)

    private val config = File(dataDir, "server.json").readJson().jsonObject

    /** What GET /app answers; /activate and /device/status answer 426 to a version below its minimum. */
    @Volatile var policy: JsonObject = config.getValue("app").jsonObject

    private val codes = config.getValue("activationCodes").jsonArray.associate { it.jsonObject.text("code")!! to it.jsonObject }
    private val usedCodes = HashSet<String>()
    private val maxFailedActivations = config.getValue("maxFailedActivations").jsonPrimitive.int
    private val lockSeconds = config.getValue("activationLockSeconds").jsonPrimitive.long
    /** The largest request body taken; a larger one is answered 413. */
    @Volatile var maxBodyBytes = config.getValue("maxBodyBytes").jsonPrimitive.int
    /** Failed activations in a row and the end of the lock, by android id. */
    private val failures = HashMap<String, Pair<Int, Long>>()

    private val studies: Map<String, Study> = config.getValue("studies").jsonArray.associate { element ->
        val meta = element.jsonObject
        val id = meta.text("study")!!
        val folder = File(dataDir, "studies/$id")
        id to Study(meta, File(folder, "definition.json").readJson().jsonObject, File(folder, "fieldwork.json").readJson().jsonObject)
    }

    private val random = SecureRandom()
    private val byId = LinkedHashMap<Long, Device>()
    val devices: Map<Long, Device> get() = byId
    val checkIns = LinkedHashMap<String, CheckIn>()
    /** The newest stored revision of each interview. */
    val interviews = LinkedHashMap<String, JsonObject>()
    val photos = ArrayList<Photo>()
    val events = LinkedHashMap<String, JsonObject>()
    /** Every call as "METHOD /path", in the order they came in. */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** When set, every call is answered with this status, as a failing server would. */
    @Volatile var failWith: Int? = null

    /** When set, a batch is answered with at most this many results, as a faulty server would. */
    @Volatile var resultsAtMost: Int? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> try { respond(exchange) } finally { exchange.close() } }
        start()
    }

    /** The base URL the app is pointed at, e.g. http://127.0.0.1:43117. */
    val url: String = server.address.let { a ->
        val host = a.address.hostAddress.let { if (a.address is Inet6Address) "[$it]" else it }
        "http://$host:${a.port}"
    }

    /** Withdraws a device: its calls are refused with device_revoked, and /device/status says so. */
    @Synchronized
    fun revoke(deviceId: Long) {
        byId.getValue(deviceId).state = "revoked"
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        calls += "${exchange.requestMethod} ${exchange.requestURI.rawPath}"
        val (status, body, retryAfter) = try {
            val body = exchange.requestBody.readAllBytes()
            failWith?.let { throw Refusal(it, "unavailable") }
            if (body.size > maxBodyBytes) throw Refusal(413, "too_large")
            synchronized(this) { Triple(200, route(exchange, body), null) }
        } catch (e: Refusal) {
            Triple(e.status, buildJsonObject { put("code", e.code) }, e.retryAfterSeconds)
        } catch (e: Exception) {
            // A body that is not the JSON a route reads is the caller's fault.
            Triple(400, buildJsonObject { put("code", "bad_request"); put("message", e.toString()) }, null)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.apply {
            set("Content-Type", "application/json; charset=utf-8")
            retryAfter?.let { set("Retry-After", it.toString()) }
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, body: ByteArray): JsonElement {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath.trimEnd('/')
        val parts = path.split('/').drop(1)
        fun json() = Json.parseToJsonElement(body.decodeToString())
        return when {
            method == "GET" && path == "/app" -> policy
            method == "POST" && path == "/activate" -> activate(json().jsonObject)
            method == "GET" && path == "/studies" -> {
                device(exchange)
                JsonArray(studies.values.map { s ->
                    buildJsonObject {
                        put("study", s.meta.getValue("study"))
                        put("title", s.definition.getValue("title"))
                        put("version", s.meta.getValue("version"))
                        put("isDraft", s.meta.getValue("isDraft"))
                    }
                })
            }
            method == "GET" && parts.size == 3 && parts[0] == "studies" && parts[2] == "package" -> {
                device(exchange)
                val s = studies[parts[1]] ?: throw Refusal(404, "study_not_assigned")
                buildJsonObject {
                    put("study", s.meta.getValue("study"))
                    put("version", s.meta.getValue("version"))
                    put("isDraft", s.meta.getValue("isDraft"))
                    put("definition", s.definition)
                    put("fieldwork", s.fieldwork)
                }
            }
            method == "POST" && path == "/checkins" -> checkIn(device(exchange), json().jsonObject)
            method == "POST" && parts.size == 3 && parts[0] == "checkins" && parts[2] == "end" -> {
                val checkIn = ownCheckIn(device(exchange), parts[1])
                val request = json().jsonObject
                request.getValue("endedAt").jsonObject
                // A repeated end keeps the first.
                if (checkIn.end == null) checkIn.end = request
                buildJsonObject { put("id", parts[1]); put("status", "ended") }
            }
            method == "POST" && path == "/interviews" -> interviews(device(exchange), json().jsonArray)
            method == "POST" && path == "/photos" -> photo(device(exchange), multipart(body, exchange.requestHeaders.getFirst("Content-Type").orEmpty()))
            method == "POST" && path == "/events" -> {
                device(exchange)
                results(json().jsonArray) { event ->
                    val id = event.text("id")
                    when {
                        id == null || event.text("type") == null -> result(id, null, "rejected", "invalid_event")
                        events.containsKey(id) -> result(id, null, "duplicate")
                        else -> result(id, null, "stored").also { events[id] = event }
                    }
                }
            }
            method == "POST" && path == "/device/status" -> {
                val device = device(exchange, allowRevoked = true)
                val status = json().jsonObject
                outdatedUnless(status)
                device.status = status
                buildJsonObject { put("device", buildJsonObject { put("state", device.state) }) }
            }
            else -> throw Refusal(404, "not_found")
        }
    }

    // ── Activation ──────────────────────────────────────────────────────────

    private fun activate(request: JsonObject): JsonElement {
        val caller = request.text("androidId").orEmpty()
        val now = System.currentTimeMillis()
        val (failed, lockedUntil) = failures[caller] ?: (0 to 0L)
        if (lockedUntil > now) throw Refusal(429, "too_many_attempts", (lockedUntil - now + 999) / 1000)
        outdatedUnless(request)
        val code = request.text("activationCode")
        val entry = code?.takeUnless { it in usedCodes }?.let { codes[it] }
        if (entry == null) {
            val count = failed + 1
            failures[caller] = if (count >= maxFailedActivations) 0 to now + lockSeconds * 1000 else count to 0L
            throw Refusal(422, "activation_code_invalid")
        }
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(request.text("signingPublicKey")!!)))
        failures.remove(caller)
        usedCodes += code
        val token = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        val device = Device(
            id = byId.size + 1L,
            token = token,
            androidId = caller,
            interviewer = entry.getValue("interviewer").jsonObject,
            signingKey = key,
            signingKeyLevel = request.text("signingKeyLevel").orEmpty(),
        )
        byId[device.id] = device
        return buildJsonObject {
            put("deviceId", device.id)
            put("token", token)
            put("interviewer", device.interviewer)
        }
    }

    private fun outdatedUnless(request: JsonObject) {
        val version = request["appVersionCode"]?.jsonPrimitive?.intOrNull ?: 0
        if (version < policy.getValue("minVersionCode").jsonPrimitive.int) throw Refusal(426, "app_outdated")
    }

    /** The device whose bearer token the call carries. */
    private fun device(exchange: HttpExchange, allowRevoked: Boolean = false): Device {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = byId.values.firstOrNull { it.token == token } ?: throw Refusal(401, "unauthorized")
        if (device.state == "revoked" && !allowRevoked) throw Refusal(403, "device_revoked")
        return device
    }

    // ── Check-ins, interviews, photos ───────────────────────────────────────

    private fun checkIn(device: Device, request: JsonObject): JsonElement {
        val id = request.text("id")!!
        checkIns[id]?.let { known ->
            // The app keeps the id when an answer was lost, so a repeat is confirmed again.
            if (known.deviceId != device.id) throw Refusal(409, "duplicate_id")
            return confirmation(id, known.confirmedAt)
        }
        val study = request.text("study")?.let(studies::get) ?: throw Refusal(403, "study_not_assigned")
        if (request["definitionVersion"] != study.meta["version"] || request["dataRevision"] != study.fieldwork["revision"]) {
            throw Refusal(409, "definition_not_current")
        }
        if (request["fields"] !is JsonObject) throw Refusal(422, "invalid_fields")
        val period = study.fieldwork.getValue("fieldwork").jsonObject
        val now = Instant.now()
        if (now < instant(period, "start") || now > instant(period, "end")) throw Refusal(422, "outside_fieldwork")
        val location = request["location"] as? JsonObject
        if (location?.get("isMock")?.jsonPrimitive?.booleanOrNull == true) throw Refusal(422, "mock_location")
        request.getValue("startedAt").jsonObject
        checkIns[id] = CheckIn(device.id, request, System.currentTimeMillis())
        return confirmation(id, checkIns.getValue(id).confirmedAt)
    }

    private fun confirmation(id: String, at: Long) = buildJsonObject { put("id", id); put("confirmedAt", at) }

    private fun ownCheckIn(device: Device, id: String?): CheckIn =
        id?.let(checkIns::get)?.takeIf { it.deviceId == device.id } ?: throw Refusal(422, "unknown_checkin")

    private fun interviews(device: Device, batch: JsonArray): JsonElement = results(batch) { revision ->
        val id = revision.text("id")
        val number = (revision["revision"] as? JsonPrimitive)?.intOrNull
        val checkIn = revision.text("checkInId")?.let(checkIns::get)?.takeIf { it.deviceId == device.id }
        when {
            id == null || number == null -> result(id, number, "rejected", "invalid_revision")
            checkIn == null -> result(id, number, "rejected", "unknown_checkin")
            // An older or repeated revision settles without replacing the newer one.
            (interviews[id]?.getValue("revision")?.jsonPrimitive?.int ?: -1) >= number -> result(id, number, "stale")
            else -> result(id, number, "stored").also { interviews[id] = revision }
        }
    }

    private fun photo(device: Device, parts: Map<String, ByteArray>): JsonElement {
        fun part(name: String) = parts[name]?.decodeToString() ?: throw Refusal(400, "missing_$name")
        val bytes = parts["photo"] ?: throw Refusal(400, "missing_photo")
        val checkInId = part("checkInId")
        val checkIn = ownCheckIn(device, checkInId)
        val category = part("category")
        val study = studies.getValue(checkIn.request.text("study")!!)
        val categories = study.definition.getValue("checkIn").jsonObject["photos"]?.jsonArray.orEmpty()
        if (categories.none { it.jsonObject.text("category") == category }) throw Refusal(422, "unknown_category")
        // The signed payload travels base64-encoded: {"sha256":"<hex>","ts":<millis>}.
        val payload = Base64.getDecoder().decode(part("signedPayload"))
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (Json.parseToJsonElement(payload.decodeToString()).jsonObject.text("sha256") != sha256) {
            throw Refusal(422, "hash_mismatch")
        }
        val verified = Signature.getInstance("SHA256withECDSA").run {
            initVerify(device.signingKey)
            update(payload)
            runCatching { verify(Base64.getDecoder().decode(part("signature"))) }.getOrDefault(false)
        }
        if (!verified) throw Refusal(422, "bad_signature")
        if (photos.none { it.checkInId == checkInId && it.sha256 == sha256 }) {
            val fields = parts.filterKeys { it != "photo" }.mapValues { it.value.decodeToString() }
            photos += Photo(checkInId, category, sha256, bytes, fields)
        }
        return buildJsonObject { put("id", sha256); put("status", "stored") }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun results(batch: JsonArray, each: (JsonObject) -> JsonObject): JsonElement =
        buildJsonObject { put("results", JsonArray(batch.take(resultsAtMost ?: batch.size).map { each(it.jsonObject) })) }

    private fun result(id: String?, revision: Int?, status: String, code: String? = null) = buildJsonObject {
        put("id", id.orEmpty())
        revision?.let { put("revision", it) }
        put("status", status)
        code?.let { put("code", it) }
    }

    private fun instant(period: JsonObject, key: String): Instant = OffsetDateTime.parse(period.text(key)!!).toInstant()

    /** The named parts of a multipart/form-data body. */
    private fun multipart(body: ByteArray, contentType: String): Map<String, ByteArray> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) throw Refusal(400, "not_multipart")
        // Each part follows "--boundary" CRLF, its headers and a blank line, and ends at CRLF "--boundary";
        // "--" after a boundary closes the body.
        val delimiter = "\r\n--$boundary".toByteArray()
        val parts = HashMap<String, ByteArray>()
        var start = indexOf(body, delimiter.copyOfRange(2, delimiter.size), 0) + delimiter.size - 2
        while (start >= delimiter.size - 2 && start + 2 <= body.size && body[start] != '-'.code.toByte()) {
            val end = indexOf(body, delimiter, start)
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (end < 0 || headersEnd !in 0..end) break
            val headers = String(body, start, headersEnd - start, Charsets.ISO_8859_1)
            NAME.find(headers)?.let { parts[it.groupValues[1]] = body.copyOfRange(headersEnd + 4, end) }
            start = end + delimiter.size
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in maxOf(from, 0)..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private companion object {
        val NAME = Regex("name=\"([^\"]*)\"")

        fun File.readJson() = Json.parseToJsonElement(readText())
        fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}

/** Starts the stand-in by hand: `Backend [port [data folder]]`; prints the URL to point the app at. */
fun main(args: Array<String>) {
    val backend = Backend(
        port = args.getOrNull(0)?.toInt() ?: 0,
        dataDir = File(args.getOrNull(1) ?: "stubs/backend/data"),
    )
    println(backend.url)
}
