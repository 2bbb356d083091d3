/*
 * Checks the blocklist's name matching, the parser's rejections and the IPv4 header checksum of
 * built replies, using the service test's packet builder.
 */
package dev.oneoff.ytblock

import dev.oneoff.ytblock.BlockVpnServiceTest.Companion.query
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DnsRulesTest {
    @Test
    fun blocklistTakesDomainsAndSubdomainsButNotLookAlikes() {
        assertTrue(Blocklist.isBlocked("I.YTimg.com."))
        assertFalse(Blocklist.isBlocked("notyoutube.com"))
        assertFalse(Blocklist.isBlocked("ggpht.com"))
        assertFalse(Blocklist.isBlocked("."))
    }

    @Test
    fun parseTakesOnlyPlainIpv4Queries() {
        val q = query("youtube.com", 1)
        assertEquals("youtube.com", DnsPacket.parse(q)!!.name)
        assertNull(DnsPacket.parse(q.copyOf().also { it[0] = 0x65 }))                  // IPv6
        // Offset 30 is the first DNS flags byte, where 0x81 sets the response bit. Offset 40 is
        // the first label's length byte, where 0xC0 marks a compression pointer.
        assertNull(DnsPacket.parse(q.copyOf().also { it[30] = 0x81.toByte() }))        // a response
        assertNull(DnsPacket.parse(q.copyOf().also { it[40] = 0xC0.toByte() }))        // a pointer
        assertNull(DnsPacket.parse(q, q.size - 5))                                      // cut short
    }

    @Test
    fun repliesCarryAValidIpChecksum() {
        val q = DnsPacket.parse(query("youtube.com", 1))!!
        // A header with a correct checksum field sums to zero in ones' complement.
        assertEquals(0, DnsPacket.checksum(DnsPacket.reply(q, DnsPacket.servfail(q)), 0, 20))
    }
}
