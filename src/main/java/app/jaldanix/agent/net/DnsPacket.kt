package app.jaldanix.agent.net

import java.nio.ByteBuffer

/**
 * Minimal IP/UDP/DNS packet surgery for the sinkhole: parse a query out of a TUN
 * packet, build a synthetic blocked answer (→ unspecified address) or a SERVFAIL,
 * and rebuild a response packet with swapped addresses + correct checksums.
 * IPv4 + UDP only (DNS).
 */
object DnsPacket {

    data class Query(
        val srcIp: ByteArray,   // 4
        val srcPort: Int,
        val dstIp: ByteArray,   // 4
        val dstPort: Int,
        val dns: ByteArray,     // dns payload
        val name: String,       // lowercased qname, no trailing dot
        val qtype: Int,
    )

    fun parse(pkt: ByteArray, len: Int): Query? {
        /**
         * 28 is the smallest IPv4 header (20) plus the UDP header (8).
         */
        if (len < 28 || (pkt[0].toInt() shr 4) != 4) return null           // IPv4 only
        /**
         * IHL counts 32-bit words, so 5 gives 20 bytes.
         */
        val ihl = (pkt[0].toInt() and 0x0F) * 4
        /**
         * Protocol 17 is UDP, and the payload must hold the 12-byte DNS header.
         */
        if (pkt[9].toInt() != 17 || len < ihl + 8 + 12) return null        // UDP + dns header
        /**
         * The IP total length is capped at the bytes read, and anything past it is left out of the
         * DNS payload.
         */
        val total = u16(pkt, 2).coerceAtMost(len)
        if (total < ihl + 8 + 12) return null                               // total length too short
        val sport = u16(pkt, ihl); val dport = u16(pkt, ihl + 2)
        val dns = pkt.copyOfRange(ihl + 8, total)
        val q = question(dns) ?: return null
        return Query(pkt.copyOfRange(12, 16), sport, pkt.copyOfRange(16, 20), dport, dns, q.first, q.second)
    }

    fun question(dns: ByteArray): Pair<String, Int>? {
        if (dns.size < 12 || u16(dns, 4) < 1) return null
        // Bit 0x80 of byte 2 is QR, which is set on responses.
        if ((dns[2].toInt() and 0x80) != 0) return null      // this is a response, not a query
        val sb = StringBuilder()
        var i = 12
        while (i < dns.size) {
            val l = dns[i].toInt() and 0xFF
            // After the zero terminator, 4 bytes of type and class must follow.
            if (l == 0) { i++; if (i + 4 > dns.size) return null
                return sb.toString().lowercase() to u16(dns, i) }
            // Compression pointers have their top bits set, exceed 63 and are rejected. Each byte
            // becomes one char.
            if (l > 63 || i + 1 + l > dns.size) return null
            if (sb.isNotEmpty()) sb.append('.')
            for (k in 1..l) sb.append((dns[i + k].toInt() and 0xFF).toChar())
            i += 1 + l
        }
        return null
    }

    /** Blocked response: NOERROR with an unspecified-address answer for A/AAAA, no answers otherwise. */
    fun blockedAnswer(query: ByteArray, qtype: Int): ByteArray {
        val qEnd = questionEnd(query)
        val answer = when (qtype) {
            1 -> ByteArray(4)      // A    → 0.0.0.0
            28 -> ByteArray(16)    // AAAA → ::
            else -> null
        }
        // Sized to the question only, so any records after it are dropped, matching the zero ns/ar
        // counts.
        val out = ByteBuffer.allocate(qEnd + (if (answer != null) 12 + answer.size else 0))
        out.put(query, 0, qEnd)
        // 0x8180 sets QR and RA. The query's RD bit is copied into the high byte, and the ID stays
        // from the copied header.
        out.putShort(2, (0x8180 or (query[2].toInt() and 0x01 shl 8)).toShort()) // QR=1 NOERROR
        out.putShort(4, 1)                       // qdcount
        out.putShort(6, if (answer != null) 1 else 0)
        out.putShort(8, 0); out.putShort(10, 0)  // ns/ar
        if (answer != null) {
            out.position(qEnd)
            // 0xC00C points to offset 12, where the question name starts.
            out.putShort(0xC00C.toShort())       // name → pointer to qname
            out.putShort(qtype.toShort()); out.putShort(1)  // type, class IN
            out.putInt(60)                       // ttl 60s
            out.putShort(answer.size.toShort()); out.put(answer)
        }
        return out.array()
    }

    fun servfail(query: ByteArray): ByteArray {
        val qEnd = questionEnd(query)
        val resp = query.copyOf(qEnd)
        resp[2] = (0x80 or (query[2].toInt() and 0x01)).toByte()   // QR=1
        resp[3] = 0x82.toByte()                                    // RA + SERVFAIL(2)
        resp[6] = 0; resp[7] = 0; resp[8] = 0; resp[9] = 0; resp[10] = 0; resp[11] = 0
        return resp
    }

    private fun questionEnd(dns: ByteArray): Int {
        var i = 12
        while (i < dns.size && dns[i].toInt() != 0) i += 1 + (dns[i].toInt() and 0xFF)
        // Stops at the zero byte, and +5 covers it plus type and class. For 1 a 1 b 0 at offset
        // 12, the end is 21.
        return (i + 5).coerceAtMost(dns.size)   // label-end + type(2) + class(2)
    }

    /** Build a complete IPv4/UDP response packet from a query + dns payload. */
    fun reply(q: Query, payload: ByteArray): ByteArray {
        // The reply always uses a 20-byte header without options, whatever the query's IHL.
        val ipHeader = 20
        val total = ipHeader + 8 + payload.size
        val b = ByteBuffer.allocate(total)
        b.put(0x45.toByte()); b.put(0)                     // version/IHL, dscp
        b.putShort(total.toShort())
        b.putShort(0); b.putShort(0x4000.toShort()); b.put(64); b.put(17)          // id, DF, ttl, UDP
        b.putShort(0)                                      // ip checksum (filled later)
        b.put(q.dstIp); b.put(q.srcIp)                    // swap: dst=client, src=resolver
        b.putShort(q.dstPort.toShort()); b.putShort(q.srcPort.toShort())           // swap ports
        b.putShort((8 + payload.size).toShort()); b.putShort(0)    // udp len, checksum (filled)
        b.put(payload)
        val pkt = b.array()
        // IPv4 header checksum
        val ipCk = checksum(pkt, 0, ipHeader, 0)
        pkt[10] = (ipCk shr 8).toByte(); pkt[11] = ipCk.toByte()
        // UDP checksum (pseudo-header)
        var ps = 0L
        // The sum is the same whichever address comes first, so the swapped order needs no change.
        var k = 12; while (k < 20) { ps += u16(pkt, k); k += 2 }   // src+dst ip (good as-is for response)
        ps += 17 + (8 + payload.size)
        var udpCk = checksum(pkt, 20, 8 + payload.size, ps)
        // A computed 0 is sent as 0xFFFF, since 0 in UDP means no checksum.
        if (udpCk == 0) udpCk = 0xFFFF
        pkt[26] = (udpCk shr 8).toByte(); pkt[27] = udpCk.toByte()
        return pkt
    }

    fun checksum(a: ByteArray, off: Int, len: Int, initial: Long): Int {
        var sum = initial; var i = off
        while (i + 1 < off + len) { sum += u16(a, i); i += 2 }
        // An odd last byte is padded with a zero low byte.
        if (i < off + len) sum += (a[i].toInt() and 0xFF) shl 8
        while ((sum shr 16) != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return (sum.inv() and 0xFFFF).toInt()
    }

    fun u16(a: ByteArray, i: Int) = ((a[i].toInt() and 0xFF) shl 8) or (a[i + 1].toInt() and 0xFF)
}
