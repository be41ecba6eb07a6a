package app.jaldanix.agent.net

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Executors

/**
 * TUN-based DNS interceptor: only traffic to the in-tunnel resolver address is routed through us;
 * everything else goes direct. Queries are blocked or forwarded upstream verbatim.
 */
class FilterVpnService : VpnService() {
    companion object {
        const val TAG = "JaldanixFilter"
        // Address of the in-tunnel resolver.
        const val DNS_ADDR = "10.111.222.1"

        fun start(ctx: Context) {
            runCatching { ctx.startService(Intent(ctx, FilterVpnService::class.java)) }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.startService(Intent(ctx, FilterVpnService::class.java).setAction("stop")) }
        }
    }

    private var tun: ParcelFileDescriptor? = null
    private var reader: Thread? = null
    private val pool = Executors.newFixedThreadPool(4)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop") { close(); stopSelf(); return START_NOT_STICKY }
        if (tun == null) open()
        return START_STICKY
    }

    private fun open() {
        try {
            val b = Builder()
                .setSession("Jaldanix web filter")
                .setMtu(1500)
                .addAddress(DNS_ADDR, 32)
                .addDnsServer(DNS_ADDR)
                .addRoute(DNS_ADDR, 32) // ONLY the resolver address — never the whole internet
            // Don't capture our own DNS forwarding socket (defence beyond protect()).
            runCatching { b.addDisallowedApplication(packageName) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
            val fd = b.establish() ?: run { WebFilterState.lastError = "not_permitted"; return }
            tun = fd
            WebFilterState.running = true
            WebFilterState.lastError = null
            reader = Thread({ loop(fd) }, "jaldanix-dns").also { it.start() }
        } catch (e: Exception) {
            Log.e(TAG, "open", e); WebFilterState.lastError = e.javaClass.simpleName
        }
    }

    private fun loop(fd: ParcelFileDescriptor) {
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        val buf = ByteArray(32767)
        try {
            while (!Thread.currentThread().isInterrupted) {
                val n = input.read(buf)
                if (n <= 0) { Thread.sleep(20); continue }
                val q = DnsPacket.parse(buf, n) ?: continue
                pool.execute {
                    runCatching {
                        val r = answer(q)
                        if (r != null) synchronized(output) { output.write(DnsPacket.reply(q, r)) }
                    }.onFailure { Log.w(TAG, "answer", it) }
                }
            }
        } catch (e: InterruptedException) {
            // Interrupted on teardown — not an error
        } catch (e: Exception) {
            Log.w(TAG, "loop", e)
        }
    }

    internal fun answer(q: DnsPacket.Query): ByteArray? {
        val pkg = ownerPackage(q)
        val today = Instant.now()
            .atZone(runCatching { ZoneId.of(WebFilterState.timezone) }.getOrDefault(ZoneId.systemDefault()))
            .toLocalDate().toString()

        // Firewall mode: black-hole every name from a denied app.
        if (pkg != null && pkg in WebFilterState.firewalled) return DnsPacket.blockedAnswer(q.dns, q.qtype)

        val reasonBlock = WebFilterState.rules.blockReason(q.name)
        val isBrowser = pkg == null || pkg in WebFilterState.browsers
        // Visit recording (monitor mode, A/AAAA/HTTPS queries): blocked names always, allowed ones from browsers only.
        if (WebFilterState.rules.monitor && (q.qtype == 1 || q.qtype == 28 || q.qtype == 65)) {
            if (reasonBlock != null) WebFilterState.visits.record(q.name, today, System.currentTimeMillis(), blocked = true)
            else if (isBrowser) WebFilterState.visits.record(q.name, today, System.currentTimeMillis(), blocked = false)
        }
        if (reasonBlock != null) return DnsPacket.blockedAnswer(q.dns, q.qtype)
        // Always answer: SERVFAIL when no upstream responds.
        return forward(q.dns) ?: DnsPacket.servfail(q.dns)
    }

    /**
     * Which app sent this query (API 29+). null on API<29 or when the lookup fails; callers
     * treat null as a browser.
     */
    private fun ownerPackage(q: DnsPacket.Query): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching {
            val cm = getSystemService(ConnectivityManager::class.java)
            val uid = cm.getConnectionOwnerUid(
                OsConstants.IPPROTO_UDP,
                InetSocketAddress(InetAddress.getByAddress(q.srcIp), q.srcPort),
                InetSocketAddress(InetAddress.getByAddress(q.dstIp), q.dstPort),
            )
            if (uid >= 0) packageManager.getPackagesForUid(uid)?.firstOrNull() else null
        }.getOrNull()
    }

    private fun forward(dns: ByteArray): ByteArray? {
        for (server in WebFilterState.upstream) {
            try {
                DatagramSocket().use { s ->
                    protect(s) // keep our resolution traffic out of the TUN
                    s.soTimeout = 4000
                    s.send(DatagramPacket(dns, dns.size, InetAddress.getByName(server), 53))
                    val out = ByteArray(4096)
                    val p = DatagramPacket(out, out.size)
                    s.receive(p)
                    return out.copyOf(p.length)
                }
            } catch (e: Exception) { Log.w(TAG, "upstream $server", e) }
        }
        return null
    }

    private fun close() {
        reader?.interrupt(); reader = null
        runCatching { tun?.close() }; tun = null
        WebFilterState.running = false
    }

    override fun onRevoke() { close(); WebFilterState.lastError = "revoked"; super.onRevoke() } // VPN permission revoked
    override fun onDestroy() { close(); pool.shutdownNow(); super.onDestroy() }
}
