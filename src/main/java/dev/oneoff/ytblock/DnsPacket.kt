package dev.oneoff.ytblock

/**
 * DNS over a TUN descriptor, plus the IP header that makes a reply routable. A TUN is raw IP, so
 * [parse] accepts only IPv4 UDP queries to port 53 that are not responses.
 */
object DnsPacket {
    private const val UDP = 17
    private const val DNS_PORT = 53

    /** Inspect a raw IP packet. Null means "not a DNS query we handle". */
    fun parse(packet: ByteArray, length: Int = packet.size): DnsQuery? {
        if (length < 20) return null
        val version = (packet[0].toInt() ushr 4) and 0xF
        if (version != 4) return null                       // IPv4 only by design
        val ihl = (packet[0].toInt() and 0xF) * 4
        if (ihl < 20 || length < ihl + 8) return null
        if (packet[9].toInt() and 0xFF != UDP) return null

        // The IP total length is capped at the bytes actually read, so a header that claims more
        // cannot index past the buffer. Bytes after the total length, such as link padding, are
        // dropped.
        val total = u16(packet, 2).coerceAtMost(length)
        val srcPort = u16(packet, ihl)
        val dstPort = u16(packet, ihl + 2)
        if (dstPort != DNS_PORT) return null
        // This is the UDP payload length taken from the IP total. For example, 60 total minus (20
        // + 8) leaves 32 DNS bytes.
        val udpLen = total - (ihl + 8)
        if (udpLen <= 0) return null
        val payload = packet.copyOfRange(ihl + 8, total)
        // 12 bytes is the fixed DNS header; the question starts right after it.
        if (payload.size < 12) return null
        val flags = u16(payload, 2)
        if (flags and 0x8000 != 0) return null              // QR set: a response, never a query
        if (u16(payload, 4) < 1) return null                // no question

        val q = readName(payload, 12) ?: return null
        // The question ends after the name plus 2 bytes of QTYPE and 2 of QCLASS. Replies copy up
        // to this offset.
        val questionEnd = q.second + 4                      // + QTYPE + QCLASS
        if (questionEnd > payload.size) return null

        return DnsQuery(
            srcAddr = packet.copyOfRange(12, 16),
            dstAddr = packet.copyOfRange(16, 20),
            srcPort = srcPort,
            dstPort = dstPort,
            payload = payload,
            name = q.first,
            questionEnd = questionEnd,
        )
    }

    /** RCODE 3 (NXDOMAIN): echo the question with no answers. */
    fun nxdomain(query: DnsQuery): ByteArray {
        val resp = query.payload.copyOfRange(0, query.questionEnd)
        val req = query.payload
        // Mask 0x79 keeps the opcode and RD bits and clears QR, AA and TC. OR-ing 0x80 then sets
        // QR.
        resp[2] = ((req[2].toInt() and 0x79) or 0x80).toByte()   // QR=1, keep opcode + RD
        resp[3] = 0x83.toByte()                                   // RA=1, RCODE=3
        // Only the first question is echoed, so QDCOUNT is forced to 1 and the other counts to
        // zero. This matches the bytes cut off at questionEnd.
        put16(resp, 4, 1)
        put16(resp, 6, 0)
        put16(resp, 8, 0)
        put16(resp, 10, 0)
        return resp
    }

    /** RCODE 2: fail the query without committing to NXDOMAIN. */
    fun servfail(query: DnsQuery): ByteArray {
        val out = nxdomain(query)
        // This differs from NXDOMAIN only in the low RCODE bits of byte 3.
        out[3] = 0x82.toByte()                                  // RA=1, RCODE=2
        return out
    }

    /** Wrap [dns] in the now-reversed IP and UDP headers, with a valid IP header checksum. */
    fun reply(query: DnsQuery, dns: ByteArray): ByteArray {
        // 28 bytes is a 20-byte IPv4 header with no options plus the 8-byte UDP header.
        val total = HEADER + dns.size
        val p = ByteArray(total)
        p[0] = 0x45.toByte()                                    // IPv4, 5 words
        put16(p, 2, total)
        p[6] = 0x40                                             // Don't Fragment
        p[8] = 64                                               // TTL
        p[9] = UDP.toByte()
        query.dstAddr.copyInto(p, 12)                           // swap src and dst
        query.srcAddr.copyInto(p, 16)
        // The checksum is taken while bytes 10 and 11 are still zero in the fresh array, as the
        // sum requires. The UDP checksum at bytes 26 and 27 stays zero, which IPv4 allows.
        put16(p, 10, checksum(p, 0, 20))
        put16(p, 20, query.dstPort)
        put16(p, 22, query.srcPort)
        put16(p, 24, 8 + dns.size)
        System.arraycopy(dns, 0, p, HEADER, dns.size)
        return p
    }

    private const val HEADER = 28

    /** A DNS name as (dotted string, offset of the byte just after it). */
    internal fun readName(msg: ByteArray, offset: Int): Pair<String, Int>? {
        val labels = ArrayList<String>()
        var i = offset
        while (i < msg.size) {
            val len = msg[i].toInt() and 0xFF
            if (len == 0) return labels.joinToString(".") to (i + 1)
            // A length byte with either top bit set is a pointer or a reserved label type. Only
            // plain labels are read.
            if (len and 0xC0 != 0) return null                  // compression pointers are not accepted
            // A label that runs past the message end rejects the whole name.
            if (i + 1 + len > msg.size) return null
            labels.add(String(msg, i + 1, len, Charsets.US_ASCII))
            i += 1 + len
        }
        // Running out of bytes before the zero terminator means the name is malformed.
        return null
    }

    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    private fun put16(b: ByteArray, at: Int, v: Int) {
        b[at] = ((v ushr 8) and 0xFF).toByte()
        b[at + 1] = (v and 0xFF).toByte()
    }

    /** RFC 1071. The IP header checksum; verifies back to zero once filled. */
    internal fun checksum(b: ByteArray, from: Int, len: Int): Int {
        var sum = 0L
        var i = from
        // The loop sums whole 16-bit words. For an odd length, the last byte is added as the high
        // half of a word padded with zero.
        while (i < from + len - 1) { sum += u16(b, i); i += 2 }
        if (len % 2 == 1) sum += (b[from + len - 1].toInt() and 0xFF) shl 8
        // Carries are folded back in until the sum fits in 16 bits, giving the one's-complement
        // sum.
        while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum.inv().toInt() and 0xFFFF
    }
}
