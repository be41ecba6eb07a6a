package app.jaldanix.agent.net

import android.net.ConnectivityManager
import android.os.Process
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowVpnService

/** The phone's side of the tunnel: which app's socket a query came from, and protect() for UDP. */
@Implements(ConnectivityManager::class)
class OwnerShadow : ShadowConnectivityManager() {
    @Implementation fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress): Int =
        owners[local.port] ?: Process.INVALID_UID
    companion object { val owners = HashMap<Int, Int>() }
}

@Implements(android.net.VpnService::class)
class ProtectShadow : ShadowVpnService() {
    @Implementation fun protect(socket: DatagramSocket): Boolean = true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OwnerShadow::class, ProtectShadow::class])
class WebFilterTest {
    private val upstreamAddr = "127.0.53.53"
    private val upstream = DatagramSocket(InetSocketAddress(upstreamAddr, 53))
    private val service = Robolectric.buildService(FilterVpnService::class.java).create().get()

    init {
        Thread {
            val buf = ByteArray(512)
            while (!upstream.isClosed) runCatching {
                val p = DatagramPacket(buf, buf.size); upstream.receive(p)
                // Answers every query with its question and an A record of 192.0.2.7.
                val q = buf.copyOf(p.length)
                val a = ByteBuffer.allocate(q.size + 16).put(q).putShort(0xC00C.toShort()).putShort(1).putShort(1)
                    .putInt(30).putShort(4).put(byteArrayOf(192.toByte(), 0, 2, 7)).array()
                a[2] = 0x81.toByte(); a[3] = 0x80.toByte(); a[7] = 1
                upstream.send(DatagramPacket(a, a.size, p.socketAddress))
            }
        }.start()
        WebFilterState.apply(JSONObject("""{"timezone":"Asia/Kolkata","controls":{"webFilter":{"enabled":true,"monitor":true,
            "blockedDomains":["*.TikTok.com","https://casino.example/play"],"upstreamDns":["$upstreamAddr"]}}}"""))
        WebFilterState.firewalled = setOf("com.example.battlegame")
        WebFilterState.visits.take()
        OwnerShadow.owners.clear()
    }

    @After fun stop() { upstream.close(); WebFilterState.upstream = WebFilterState.DEFAULT_UPSTREAM }

    /** An IPv4/UDP packet from [port] to the in-tunnel resolver asking [name] of type [qtype]. */
    private fun query(name: String, qtype: Int, port: Int = 40000): DnsPacket.Query {
        val labels = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }
        val dns = ByteBuffer.allocate(12 + labels.size + 5).putShort(0x1234).putShort(0x0100).putShort(1)
            .putShort(0).putInt(0).put(labels.toByteArray()).put(0).putShort(qtype.toShort()).putShort(1).array()
        val pkt = ByteBuffer.allocate(28 + dns.size).put(0x45).put(0).putShort((28 + dns.size).toShort())
            .putInt(0).put(64).put(17).putShort(0).put(byteArrayOf(10, 111, 222.toByte(), 2))
            .put(InetAddress.getByName(FilterVpnService.DNS_ADDR).address)
            .putShort(port.toShort()).putShort(53).putShort((8 + dns.size).toShort()).putShort(0).put(dns).array()
        return DnsPacket.parse(pkt, pkt.size)!!
    }

    /** The DNS payload of the packet written back to the tunnel. */
    private fun ask(q: DnsPacket.Query): ByteArray = DnsPacket.reply(q, service.answer(q)!!).let { it.copyOfRange(28, it.size) }

    private fun rcode(dns: ByteArray) = dns[3].toInt() and 0x0F
    private fun answers(dns: ByteArray) = DnsPacket.u16(dns, 6)

    @Test fun answersBlockedForwardedFirewalledAndServfail() {
        val blockedA = ask(query("www.tiktok.com", 1))
        assertEquals(0, rcode(blockedA)); assertEquals(1, answers(blockedA))
        assertArrayEquals(ByteArray(4), blockedA.copyOfRange(blockedA.size - 4, blockedA.size))
        val blockedAaaa = ask(query("casino.example", 28))
        assertArrayEquals(ByteArray(16), blockedAaaa.copyOfRange(blockedAaaa.size - 16, blockedAaaa.size))

        val forwarded = ask(query("example.org", 1))
        assertEquals(1, answers(forwarded))
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 7), forwarded.copyOfRange(forwarded.size - 4, forwarded.size))

        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setPackagesForUid(10123, "com.example.battlegame")
        OwnerShadow.owners[40001] = 10123
        val firewalled = ask(query("example.org", 1, port = 40001))
        assertArrayEquals(ByteArray(4), firewalled.copyOfRange(firewalled.size - 4, firewalled.size))

        WebFilterState.upstream = listOf("127.0.53.54")
        val failed = ask(query("example.org", 1))
        assertEquals(2, rcode(failed)); assertEquals(0, answers(failed))
    }

    @Test fun monitorRecordsBlockedLookupsAndAllowedOnesFromBrowsersOnly() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setPackagesForUid(10124, "org.khanacademy.android")
        OwnerShadow.owners[40002] = 10124
        ask(query("www.tiktok.com", 1, port = 40002))
        ask(query("cdn.khanacademy.org", 1, port = 40002))
        ask(query("example.org", 1))
        val visits = WebFilterState.visits.take()
        assertEquals(2, visits.length())
        assertEquals("tiktok.com", visits.getJSONObject(0).getString("domain"))
        assertTrue(visits.getJSONObject(0).getBoolean("blocked"))
        assertEquals("example.org", visits.getJSONObject(1).getString("domain"))
        assertFalse(visits.getJSONObject(1).getBoolean("blocked"))
    }

    @Test fun rulesMatchANameAndEveryNameUnderIt() {
        val rules = WebFilterState.rules
        assertEquals("*.tiktok.com", rules.blockReason("tiktok.com"))
        assertEquals("*.tiktok.com", rules.blockReason("m.www.tiktok.com"))
        assertNull(rules.blockReason("nottiktok.com"))
        assertEquals("casino.example", rules.blockReason("games.casino.example"))
        assertNull(WebRules(false, rules.blocked, true).blockReason("tiktok.com"))
        assertTrue(Domain.isBackground("fonts.gstatic.com"))
        assertFalse(Domain.isBackground("gstatic.com.example"))
    }

    @Test fun visitsGroupByDayAndRegistrableDomainAndSkipBackgroundNames() {
        val log = WebFilterState.Visits()
        log.record("www.bbc.co.uk", "2026-12-01", 1000, blocked = false)
        log.record("news.bbc.co.uk", "2026-12-01", 3000, blocked = true)
        log.record("www.bbc.co.uk", "2026-12-02", 5000, blocked = false)
        log.record("fonts.gstatic.com", "2026-12-01", 6000, blocked = false)
        val out = log.take()
        assertEquals(2, out.length())
        val first = out.getJSONObject(0)
        assertEquals("bbc.co.uk", first.getString("domain"))
        assertEquals(2, first.getInt("count")); assertEquals(3000L, first.getLong("lastAt"))
        assertTrue(first.getBoolean("blocked"))
        assertEquals("2026-12-02", out.getJSONObject(1).getString("day"))
        assertEquals(0, log.take().length())
    }
}
