// Stand-in for the parent's server: speaks the agent API (POST /enroll, /sync, /messages/{id}/read)
// on loopback, with a one-time enrollment code, device tokens, a policy file signed with an Ed25519
// key made at start (the next version whenever the file changes) and a messages file. It forgets
// its devices when it stops.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

class ParentServer(
    port: Int,
    private val code: String,
    private val childName: String,
    private val policyFile: File,
    private val messagesFile: File,
) {
    private val key = Ed25519PrivateKeyParameters(SecureRandom())
    val publicKey: String = Base64.getEncoder().encodeToString(key.generatePublicKey().encoded)
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    private var codeUsed = false
    private val devices = HashMap<String, String>()   // token -> deviceId
    private val read = HashSet<String>()
    private var policyText: String? = null
    private var policyVersion = 0L

    /** Each request as printed, oldest first. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        http.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, reply, note) = try {
            when {
                ex.requestMethod != "POST" -> Triple(405, JSONObject().put("error", "POST only"), "")
                path == "/enroll" -> enroll(JSONObject(body))
                devices[token] == null -> Triple(401, JSONObject().put("error", "unknown device"), "")
                path == "/sync" -> sync(devices.getValue(token!!), JSONObject(body))
                path.startsWith("/messages/") && path.endsWith("/read") -> {
                    read += path.removePrefix("/messages/").removeSuffix("/read")
                    Triple(200, JSONObject(), "")
                }
                else -> Triple(404, JSONObject().put("error", "no such endpoint"), "")
            }
        } catch (e: Exception) {
            Triple(400, JSONObject().put("error", e.message ?: "bad request"), "")
        }
        val line = "${ex.requestMethod} $path -> $status $note".trimEnd()
        log += line; println(line)
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun enroll(req: JSONObject): Triple<Int, JSONObject, String> {
        val given = req.optString("code")
        if (given != code) return Triple(403, JSONObject().put("error", "unknown enrollment code"), "")
        if (codeUsed) return Triple(409, JSONObject().put("error", "enrollment code already used"), "")
        codeUsed = true
        val deviceId = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString().replace("-", "")
        devices[token] = deviceId
        return Triple(200, JSONObject().put("deviceId", deviceId).put("token", token)
            .put("childId", "child-1").put("childName", childName).put("publicKey", publicKey)
            .put("serverTime", Instant.now().toString()), "device=$deviceId")
    }

    private fun sync(deviceId: String, req: JSONObject): Triple<Int, JSONObject, String> {
        val text = policyFile.readText()
        if (text != policyText) { policyText = text; policyVersion++ }
        val reply = JSONObject().put("serverTime", Instant.now().toString())
        val kinds = req.optJSONArray("events")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("kind") } }
        var note = "events=${kinds.orEmpty().joinToString(",")} visits=${req.optJSONArray("visits")?.length() ?: 0}" +
            " apps=${req.optJSONArray("apps")?.length() ?: "-"}"
        if (policyVersion > req.optLong("version")) {
            reply.put("snapshot", snapshot(deviceId, policyVersion, JSONObject(text)))
            note += " snapshot=$policyVersion"
        }
        val all = if (messagesFile.exists()) JSONArray(messagesFile.readText()) else JSONArray()
        val unread = (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("id") !in read }
        reply.put("messages", JSONArray(unread))
        return Triple(200, reply, "$note messages=${unread.size}")
    }

    /** A snapshot of [payload] for [deviceId], hashed and signed as the agent's Verifier checks it. */
    fun snapshot(deviceId: String, version: Long, payload: JSONObject, issuedAt: String = Instant.now().toString()): JSONObject {
        val hash = MessageDigest.getInstance("SHA-256").digest(canonical(payload).toByteArray())
            .joinToString("") { "%02x".format(it) }
        val msg = "$deviceId\n$version\n$hash\n$issuedAt".toByteArray()
        val signer = Ed25519Signer().apply { init(true, key); update(msg, 0, msg.size) }
        return JSONObject().put("deviceId", deviceId).put("version", version).put("issuedAt", issuedAt)
            .put("payload", payload).put("hash", hash)
            .put("signature", Base64.getEncoder().encodeToString(signer.generateSignature()))
    }

    /** JSON with sorted keys, whole numbers without a fraction and the standard string escapes. */
    private fun canonical(v: Any?): String = when (v) {
        null, JSONObject.NULL -> "null"
        is String -> v.map { c ->
            when (c) {
                '"' -> "\\\""; '\\' -> "\\\\"; '\n' -> "\\n"; '\r' -> "\\r"; '\t' -> "\\t"; '\b' -> "\\b"
                '\u000C' -> "\\f"; else -> if (c < ' ') "\\u%04x".format(c.code) else c.toString()
            }
        }.joinToString("", "\"", "\"")
        is Boolean -> v.toString()
        is Number -> v.toDouble().let { d ->
            if (d == Math.rint(d)) BigDecimal(d.toString()).toBigInteger().toString() else BigDecimal(d.toString()).stripTrailingZeros().toPlainString()
        }
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonical(v.opt(it)) }
        is JSONObject -> v.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { canonical(it) + ":" + canonical(v.opt(it)) }
        else -> canonical(v.toString())
    }
}

/** Settings: --port N --code C --child NAME --policy FILE --messages FILE. */
fun main(args: Array<String>) {
    val opt = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val server = ParentServer(
        opt["port"]?.toInt() ?: 8765, opt["code"] ?: "4242-7788", opt["child"] ?: "Asha",
        File(opt["policy"] ?: "stubs/sample-policy.json"), File(opt["messages"] ?: "stubs/sample-messages.json"),
    ).start()
    println("parent's server at ${server.url} (code ${opt["code"] ?: "4242-7788"})")
}
