/*
 * Stand-in for the phone's TUN device, which a JVM has not got: a Robolectric shadow of
 * VpnService.Builder. establish() hands back one end of a connected loopback UDP pair, which keeps
 * packet boundaries as a TUN does; [apps] is the other end, where a run plays the phone's apps,
 * writing their IP packets and reading the replies.
 */
package dev.oneoff.ytblock.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    lateinit var apps: DatagramChannel
    // Held so that the tunnel's end is not collected, which would close its descriptor.
    private lateinit var device: DatagramChannel

    // The String setters parse through Android's libcore, which a JVM lacks.
    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String) = builder.also { dnsServers += address }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        device = DatagramChannel.open().bind(loopback)
        apps = DatagramChannel.open().bind(loopback)
        device.connect(apps.localAddress)
        apps.connect(device.localAddress)
        last = this
        val fd = device.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(device)
        return ParcelFileDescriptor(fd as FileDescriptor)
    }

    companion object {
        /** The builder of the tunnel established last. */
        lateinit var last: ShadowVpnBuilder
    }
}
