/*
 * Accepts a policy snapshot only if it names this device, is newer than the cached version, has a
 * payload whose canonical SHA-256 matches its stated hash, and carries a valid Ed25519 signature.
 * Checks run in that order, and the first failure's reason is returned.
 */
package app.jaldanix.agent.policy

import app.jaldanix.agent.core.Canonical
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/** Verifies a signed policy snapshot. Stale (version <= cached) → reject; bad sig → reject. */
object Verifier {
    sealed class Result { object Ok : Result(); data class Rejected(val why: String) : Result() }

    fun verify(snap: JSONObject, publicKeyB64: String, deviceId: String, currentVersion: Long): Result {
        val version = snap.optLong("version", -1)
        if (snap.optString("deviceId") != deviceId) return Result.Rejected("device_mismatch")
        // A missing version reads as -1 and is rejected. For example, cached 7 against snapshot 7
        // is stale.
        if (version <= currentVersion) return Result.Rejected("stale_version")
        val payload = snap.optJSONObject("payload") ?: return Result.Rejected("no_payload")
        // The hash is taken over the canonical serialization of the parsed payload.
        val hash = Canonical.sha256Hex(Canonical.json(payload))
        if (hash != snap.optString("hash")) return Result.Rejected("hash_mismatch")
        // The signature covers the hash rather than the payload, so the hash check above is what
        // ties the payload to it.
        val msg = (snap.optString("deviceId") + "\n" + version + "\n" + hash + "\n" + snap.optString("issuedAt"))
            .toByteArray()
        // Bad Base64 or a wrong key length throws, and is reported as verify_error with the
        // exception class name.
        return try {
            val v = Ed25519Signer()
            v.init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(publicKeyB64), 0))
            v.update(msg, 0, msg.size)
            if (v.verifySignature(Base64.getDecoder().decode(snap.optString("signature")))) Result.Ok
            else Result.Rejected("bad_signature")
        } catch (e: Exception) { Result.Rejected("verify_error:" + e.javaClass.simpleName) }
    }
}
