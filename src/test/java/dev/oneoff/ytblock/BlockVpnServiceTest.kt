/*
 * Runs the VPN service against the loopback tunnel from the Builder shadow. Each test writes
 * hand-built IPv4/UDP packets on the apps end, as the phone's apps would, and reads the replies
 * back off the same end, while a loopback socket plays the upstream resolver. Before each test the
 * resolver becomes the upstream and the phone turns blocking on, which sets up the tunnel and its
 * serving thread before anything is sent.
 */
package dev.oneoff.ytblock

import android.content.Intent
import android.net.VpnService
import dev.oneoff.ytblock.stubs.ShadowVpnBuilder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlockVpnServiceTest {
    private val phone = Phone()
    private val resolver = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
    /**
     * This is a getter because the tunnel, and so its apps end, only exists after turnOn. Ten
     * seconds outlasts the service's five-second upstream timeout, which the SERVFAIL test waits
     * through.
     */
    private val apps get() = ShadowVpnBuilder.last.apps.socket().apply { soTimeout = 10_000 }

    @Before
    fun turnOn() {
        BlockVpnService.upstream = resolver.localSocketAddress as InetSocketAddress
        phone.turnOn()
    }

    @After
    fun closeResolver() = resolver.close()

    private fun send(packet: ByteArray) = apps.send(DatagramPacket(packet, packet.size))

    private fun reply(): ByteArray {
        val p = DatagramPacket(ByteArray(1500), 1500)
        apps.receive(p)
        return p.data.copyOf(p.length)
    }

    /**
     * Offset 28 skips the 20-byte IPv4 header, which has no options here, and the 8-byte UDP
     * header. The low four bits of DNS byte 3 are the RCODE, which is 3 for NXDOMAIN and 2 for
     * SERVFAIL.
     */
    private fun dns(reply: ByteArray) = reply.copyOfRange(28, reply.size)
    private fun rcode(reply: ByteArray) = reply[28 + 3].toInt() and 0xF

    @Test
    fun tunnelRoutesOnlyItsDnsServer() {
        val dns = ShadowVpnBuilder.last.dnsServers.single()
        assertEquals(listOf("$dns/32"), ShadowVpnBuilder.last.routes)
        assertTrue(BlockVpnService.running)
    }

    @Test
    fun blockedNamesAndTheirSubdomainsGetNxdomain() {
        for (name in listOf("youtube.com", "m.youtube.com")) {
            val q = query(name, 7)
            send(q)
            val r = reply()
            assertEquals(3, rcode(r))
            // The question is echoed; addresses and ports come back swapped.
            assertArrayEquals(q.copyOfRange(28 + 12, q.size), r.copyOfRange(28 + 12, r.size))
            // Offsets 12 to 16 hold the source address and 16 to 20 the destination. Offset 20
            // holds the UDP source port, which must be the queried port 53.
            assertArrayEquals(q.copyOfRange(12, 20), r.copyOfRange(16, 20) + r.copyOfRange(12, 16))
            assertEquals(53, ByteBuffer.wrap(r).getShort(20).toInt())
        }
    }

    @Test
    fun otherNamesGetTheResolversAnswer() {
        val q = query("example.org", 9)
        send(q)
        val asked = DatagramPacket(ByteArray(512), 512)
        resolver.receive(asked)
        assertArrayEquals(q.copyOfRange(28, q.size), asked.data.copyOf(asked.length))
        // Flags 0x8180 set QR, RD and RA with RCODE 0, and four trailing zero bytes are added.
        // Equality below shows the answer is relayed byte for byte, length included.
        val answer = asked.data.copyOf(asked.length + 4).also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte() }
        resolver.send(DatagramPacket(answer, answer.size, asked.socketAddress))
        assertArrayEquals(answer, dns(reply()))
    }

    @Test
    fun silentResolverGivesServfail() {
        send(query("example.org", 9))
        assertEquals(2, rcode(reply()))
    }

    @Test
    fun packetsThatAreNotDnsQueriesGetNoReply() {
        // TCP and port 80 are not DNS queries. All three packets ask for a blocked name, which the
        // service answers on its reading thread in arrival order, so id 3 in the first reply shows
        // the first two got nothing.
        send(query("youtube.com", 1, protocol = 6))
        send(query("youtube.com", 2, port = 80))
        send(query("youtube.com", 3))
        assertEquals(3, ByteBuffer.wrap(reply()).getShort(28).toInt())
    }

    @Test
    fun stopsOnTurnOffAndRevokeAndAlwaysOnStartsIt() {
        phone.tap(phone.app.getString(R.string.turn_off))
        phone.answer("1234")
        assertFalse(BlockVpnService.running)

        // The system's always-on start is an intent for the VPN service interface, and the
        // manifest must route it to this service.
        val alwaysOn = Intent(VpnService.SERVICE_INTERFACE).setPackage(phone.app.packageName)
        assertEquals(BlockVpnService::class.java.name, phone.app.packageManager.resolveService(alwaysOn, 0)!!.serviceInfo.name)
        phone.app.startService(alwaysOn)
        phone.settle()
        assertTrue(BlockVpnService.running)
        phone.service!!.get().onRevoke()
        assertFalse(BlockVpnService.running)
    }

    companion object {
        /** An app's IPv4 packet to the tunnel's DNS server asking for [name]. */
        fun query(name: String, id: Int, protocol: Int = 17, port: Int = 53): ByteArray {
            // The DNS part holds the id, flags 0x0100 asking for recursion, one question and
            // zeroed other counts, then length-prefixed labels, a zero byte, and type A class IN.
            // For youtube.com that is 12 + 13 + 4 = 29 bytes, so the packet totals 57 and the UDP
            // length is 37.
            val dns = ByteBuffer.allocate(300).putShort(id.toShort()).putShort(0x0100).putShort(1).put(ByteArray(6))
            name.split('.').forEach { dns.put(it.length.toByte()).put(it.toByteArray()) }
            dns.put(0).putShort(1).putShort(1).flip()
            val total = 28 + dns.limit()
            // The IPv4 header is version 4 with a five-word header and TTL 64, leaves its
            // checksums zero, and goes from the tunnel address to its DNS server. 40000 wraps to a
            // negative Short but writes the same two bytes.
            return ByteBuffer.allocate(total).put(0x45).put(0).putShort(total.toShort()).putInt(0)
                .put(64).put(protocol.toByte()).putShort(0).put(byteArrayOf(10, 53, 0, 1, 10, 53, 0, 53))
                .putShort(40000.toShort()).putShort(port.toShort()).putShort((total - 20).toShort()).putShort(0)
                .put(dns).array()
        }
    }
}
