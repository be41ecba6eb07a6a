package app.jaldanix.agent.core

import java.math.BigDecimal
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Canonical JSON: object keys sorted ascending, with a fixed form for numbers and
 * strings, so the same value always serialises to the same text.
 */
object Canonical {
    fun json(v: Any?): String {
        val sb = StringBuilder(); write(sb, v); return sb.toString()
    }

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null, JSONObject.NULL -> sb.append("null")
            is Boolean -> sb.append(if (v) "true" else "false")
            is String -> str(sb, v)
            is Int, is Long, is Short, is Byte -> sb.append(v.toString())
            is Double -> sb.append(num(v))
            is Float -> sb.append(num(v.toDouble()))
            is BigDecimal -> sb.append(num(v.toDouble()))
            is Number -> sb.append(num(v.toDouble()))
            is JSONArray -> {
                sb.append('['); for (i in 0 until v.length()) { if (i > 0) sb.append(','); write(sb, v.opt(i)) }; sb.append(']')
            }
            is JSONObject -> {
                sb.append('{')
                val keys = v.keys().asSequence().toList().sorted()   // keys in sorted order
                keys.forEachIndexed { i, k -> if (i > 0) sb.append(','); str(sb, k); sb.append(':'); write(sb, v.opt(k)) }
                sb.append('}')
            }
            else -> str(sb, v.toString())
        }
    }

    // Canonical number form: NaN and infinities become null, whole numbers below 1e21 are
    // written in plain digits, other values from |d| >= 1e-6 as plain decimal without trailing
    // zeros.
    fun num(d: Double): String {
        if (d.isNaN() || d.isInfinite()) return "null"
        if (d == Math.rint(d) && Math.abs(d) < 1e21) return BigDecimal(d.toString()).toBigInteger().toString()
        val s = BigDecimal(d.toString()).stripTrailingZeros()
        return if (Math.abs(d) >= 1e-6) s.toPlainString() else d.toString()
    }

    private fun str(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n"); c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t"); c == '\b' -> sb.append("\\b"); c == '\u000C' -> sb.append("\\f")
            c.code < 0x20 -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
