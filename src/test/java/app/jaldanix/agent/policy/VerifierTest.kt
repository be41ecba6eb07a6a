package app.jaldanix.agent.policy

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.ParentServer

class VerifierTest {
    private val server = ParentServer(0, "code", "Asha", File("none"), File("none"))
    /**
     * The keys are out of sorted order and the note holds a newline, so the hash only matches if
     * both sides hash the same canonical form.
     */
    private val payload = JSONObject("""{"timezone":"Asia/Kolkata","controls":{"dailyScreenMinutes":90},
        "appRules":[{"mode":"block","targetApp":{"android":"com.example.game"}}],"note":"line one\nline two"}""")

    @After fun stop() = server.stop()

    /**
     * Round-trips the snapshot through text, as it arrives over the wire. current is the version
     * the device already holds, and a snapshot must be newer than it.
     */
    private fun verify(snap: JSONObject, deviceId: String = "dev-1", current: Long = 2) =
        Verifier.verify(JSONObject(snap.toString()), server.publicKey, deviceId, current)

    @Test fun acceptsASignedSnapshotOverUnsortedKeysAndANewline() {
        assertEquals(Verifier.Result.Ok, verify(server.snapshot("dev-1", 3, payload)))
    }

    @Test fun rejectsChangedStaleForeignAndBadlySignedSnapshots() {
        val snap = server.snapshot("dev-1", 3, payload)
        val changed = JSONObject(snap.toString()).apply { getJSONObject("payload").put("timezone", "UTC") }
        assertEquals(Verifier.Result.Rejected("hash_mismatch"), verify(changed))
        // The snapshot's version 3 equals the held version, so it counts as stale.
        assertEquals(Verifier.Result.Rejected("stale_version"), verify(snap, current = 3))
        assertEquals(Verifier.Result.Rejected("device_mismatch"), verify(snap, deviceId = "dev-2"))
        // A second server makes its own key, so its valid-looking signature fails against the
        // first server's public key.
        val other = ParentServer(0, "code", "Asha", File("none"), File("none"))
        try {
            assertEquals(Verifier.Result.Rejected("bad_signature"), verify(other.snapshot("dev-1", 3, payload)))
        } finally { other.stop() }
    }
}
