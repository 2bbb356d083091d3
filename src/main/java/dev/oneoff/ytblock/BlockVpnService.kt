package dev.oneoff.ytblock

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * The local VPN. Its only route is its own DNS server address, so only DNS enters the tunnel:
 * YouTube's names get NXDOMAIN and every other query is relayed to [upstream].
 */
class BlockVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            close()
            stopSelf()
            return START_NOT_STICKY
        }
        // Started by start() or by the system for the always-on VPN. A tunnel already up is kept.
        if (tunnel == null) {
            // Null means VPN consent was never given (or was revoked).
            val tun = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(ADDRESS, 32)
                .addDnsServer(DNS)
                .addRoute(DNS, 32)
                .setBlocking(true)
                .establish() ?: return START_NOT_STICKY
            tunnel = tun
            running = true
            thread(name = "ytblock-dns") { serve(tun) }
        }
        return START_STICKY
    }

    override fun onRevoke() {
        close()
        stopSelf()
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    private fun close() {
        running = false
        tunnel?.let { runCatching { it.close() } }
        tunnel = null
    }

    /** Answers the DNS queries read off [tun] until it is closed. Other packets are dropped. */
    private fun serve(tun: ParcelFileDescriptor) {
        val input = FileInputStream(tun.fileDescriptor)
        val output = FileOutputStream(tun.fileDescriptor)
        val buf = ByteArray(32767)
        try {
            while (tunnel === tun) {
                val query = DnsPacket.parse(buf, input.read(buf)) ?: continue
                if (Blocklist.isBlocked(query.name)) {
                    output.write(DnsPacket.reply(query, DnsPacket.nxdomain(query)))
                } else {
                    // A slow resolver holds up only its own query.
                    thread { runCatching { output.write(DnsPacket.reply(query, resolve(query))) } }
                }
            }
        } catch (e: IOException) {
            // The tunnel was closed under the read.
        }
    }

    /** The upstream resolver's answer, or SERVFAIL when it gives none in time. */
    private fun resolve(query: DnsQuery): ByteArray = try {
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT_MS
            socket.send(DatagramPacket(query.payload, query.payload.size, upstream))
            val answer = DatagramPacket(ByteArray(4096), 4096)
            socket.receive(answer)
            answer.data.copyOf(answer.length)
        }
    } catch (e: IOException) {
        DnsPacket.servfail(query)
    }

    companion object {
        private const val ACTION_STOP = "dev.oneoff.ytblock.STOP"
        private const val ADDRESS = "10.53.0.1"
        private const val DNS = "10.53.0.53"
        private const val TIMEOUT_MS = 5000

        /** Where queries for names that are not blocked go. */
        @Volatile
        var upstream = InetSocketAddress("8.8.8.8", 53)

        /** True exactly while the tunnel is up. */
        @Volatile
        var running = false
            private set

        fun start(context: Context) {
            context.startService(Intent(context, BlockVpnService::class.java))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, BlockVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
