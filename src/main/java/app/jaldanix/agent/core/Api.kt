package app.jaldanix.agent.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Thin Agent-API client. Auth is the device token (Store). */
class Api(private val store: Store) {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS).build()   // detect silently-dead sockets

    class HttpError(val code: Int, msg: String) : IOException("HTTP $code: $msg")

    private val JSON = "application/json".toMediaType()

    /** Call endpoint and parse a JSON object reply (null if the reply is not an object). body is sent as its toString(). */
    fun call(method: String, path: String, body: Any? = null, base: String? = null, auth: Boolean = true): JSONObject? {
        val txt = text(method, path, body, base, auth)
        return if (txt.isNotBlank() && txt.trimStart().startsWith("{")) JSONObject(txt) else null
    }

    /** Raw response body (for non-JSON endpoints). */
    fun text(method: String, path: String, body: Any? = null, base: String? = null, auth: Boolean = true): String {
        val b = Request.Builder().url((base ?: store.apiBase ?: throw IOException("not enrolled"))
            .trimEnd('/') + path)
        if (auth) store.token?.let { b.header("Authorization", "Bearer $it") }
        val reqBody = body?.let { it.toString().toRequestBody(JSON) }
        b.method(method, if (method == "GET") null else (reqBody ?: "{}".toRequestBody(JSON)))
        client.newCall(b.build()).execute().use { r ->
            val txt = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw HttpError(r.code, txt.take(300))
            return txt
        }
    }

    /** Raw byte fetch. */
    fun download(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw HttpError(r.code, "download"); r.body!!.bytes() }
}
