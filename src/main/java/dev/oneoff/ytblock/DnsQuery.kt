package dev.oneoff.ytblock

/** A parsed DNS query taken off the VPN, enough to answer it and to re-emit the answer. */
class DnsQuery(
    val srcAddr: ByteArray,     // 4 bytes, from the IP header
    val dstAddr: ByteArray,     // 4 bytes
    val srcPort: Int,
    val dstPort: Int,
    val payload: ByteArray,     // the whole UDP payload (the DNS message)
    val name: String,
    val questionEnd: Int,       // byte offset just past the question section
)
