/*
 * Runs secure DNS end to end. The switch asks for VPN consent, and the granted result starts
 * DnsVpnService. The service then relays a DNS query from the tunnel to a local UDP socket and
 * writes the answer back as an IPv4/UDP packet. The two shadows make the tunnel a temp file that
 * both the service and the test read and write.
 */
package com.veldeza.app

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/** The host's part: Robolectric's VpnService has no tunnel; this one is a file that the test writes packets into. */
@Implements(VpnService.Builder::class)
class ShadowTunnel {
    /**
     * Each builder call returns the real builder, so the service's chained configuration keeps
     * working.
     */
    @RealObject lateinit var builder: VpnService.Builder
    @Implementation fun addAddress(a: String, p: Int) = builder
    @Implementation fun addDnsServer(a: String) = builder
    @Implementation fun addRoute(a: String, p: Int) = builder
    /**
     * Opens the shared temp file and keeps the descriptor in tun, so the test can watch the read
     * position and later check that it was closed.
     */
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE).also { tun = it }
    companion object { val file: File = File.createTempFile("tun", null); lateinit var tun: ParcelFileDescriptor }
}

/**
 * protect always succeeds, so the service can use its outgoing socket without a real VPN.
 */
@Implements(VpnService::class)
class ShadowProtectingVpn : ShadowVpnService() { @Implementation fun protect(s: DatagramSocket) = true }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnel::class, ShadowProtectingVpn::class])
class SecureDnsTest {
    /** An IPv4/UDP packet from 10.111.0.2:40000 to the in-tunnel resolver 10.111.0.1 at the given port. */
    private fun packet(port: Int, payload: ByteArray) = ByteBuffer.allocate(28 + payload.size).put(0x45).put(0)
        .putShort((28 + payload.size).toShort()).putInt(0).put(64).put(17).putShort(0).put(byteArrayOf(10, 111, 0, 2))
        .put(byteArrayOf(10, 111, 0, 1)).putShort(40000.toShort()).putShort(port.toShort())
        .putShort((8 + payload.size).toShort()).putShort(0).put(payload).array()

    @Test fun theSwitchStartsTheRelayThatAnswersThroughTheTunnelAndStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        // Points the resolver choice at a loopback address on which the test itself listens.
        val a = startApp { Prefs.dnsChoice = "127.0.0.2" }
        // A non-null prepare result forces the consent path.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        a.dnsSwitch.performClick()
        // Nothing starts until consent returns.
        assertFalse(Prefs.dnsActive)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(Prefs.dnsActive && a.dnsSwitch.isChecked)
        val resolver = DatagramSocket(53, InetAddress.getByName("127.0.0.2")).apply { soTimeout = 5000 }
        val other = packet(123, ByteArray(48) { 1 }); val query = packet(53, "query-1234".toByteArray())
        // A non-DNS packet, to port 123, goes in first and must be read past without reaching the
        // resolver.
        ShadowTunnel.file.writeBytes(other)
        val service = Robolectric.buildService(DnsVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertEquals("Encrypted DNS · 127.0.0.2", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        val position = FileInputStream(ShadowTunnel.tun.fileDescriptor).channel
        // The service has consumed the first packet once the shared descriptor's position reaches
        // that packet's length.
        idleUntil { position.position() == other.size.toLong() }
        ShadowTunnel.file.appendBytes(query)
        // The first datagram the resolver receives is the query payload, so the port-123 packet
        // was not forwarded ahead of it.
        val p = DatagramPacket(ByteArray(512), 512).also { resolver.receive(it) }
        assertEquals("query-1234", String(p.data, 0, p.length))
        resolver.send(DatagramPacket("answer-5678".toByteArray(), 11, p.socketAddress))
        // The reply is appended after both input packets: 28 header bytes plus the 11-byte answer,
        // 39 in all.
        idleUntil { ShadowTunnel.file.length() == other.size + query.size + 39L }
        val reply = ShadowTunnel.file.readBytes().copyOfRange(other.size + query.size, other.size + query.size + 39)
        // Source and destination addresses are swapped relative to the query.
        assertArrayEquals(packet(40000, "answer-5678".toByteArray()).copyOfRange(12, 20), reply.copyOfRange(16, 20) + reply.copyOfRange(12, 16))
        // The UDP ports are swapped too: source 53, destination 40000 (0x9c40).
        assertEquals(listOf(0, 53, 0x9c, 0x40), reply.slice(20..23).map { it.toInt() and 0xff })
        assertEquals("answer-5678", String(reply, 28, 11))
        // Summing the 20-byte IPv4 header as 16-bit words, with the carry folded back in, gives
        // 0xffff only when the header checksum is correct.
        assertEquals(0xffff, (0 until 20 step 2).sumOf { ((reply[it].toInt() and 0xff) shl 8) or (reply[it + 1].toInt() and 0xff) }.let { (it and 0xffff) + (it shr 16) })
        a.dnsSwitch.performClick()
        // Delivers the intent that stopping started, with start id 2. Afterwards the flag, the
        // running state and the tunnel descriptor must all be off.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertFalse(Prefs.dnsActive || DnsVpnService.running || ShadowTunnel.tun.fileDescriptor.valid())
        resolver.close()
    }
}
