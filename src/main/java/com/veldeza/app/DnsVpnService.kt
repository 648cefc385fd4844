/*
 * Runs a VPN whose TUN captures only DNS sent to the stub address and relays each query over UDP
 * to the resolver held in Prefs. The companion's start and stop send intents, and onStartCommand
 * either builds the TUN and starts a worker thread running relayLoop, or tears everything down
 * through stopTunnel. relayLoop reads raw IPv4 packets, keeps UDP ones bound for port 53, forwards
 * each payload from a protected DatagramChannel and writes a hand-built IPv4/UDP reply back into
 * the TUN. The volatile running flag is shared between the worker and the thread issuing commands,
 * while Prefs.dnsActive records whether the tunnel should be up.
 */
package com.veldeza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.channels.DatagramChannel

/**
 * DNS-only VPN. Routes only the stub resolver address through a local TUN and
 * relays each UDP/53 query from a protected socket to the chosen resolver,
 * writing the response back into the TUN as an IPv4/UDP packet.
 * Non-DNS traffic is not routed, so it keeps flowing directly.
 */
class DnsVpnService : VpnService() {

  private var tun: ParcelFileDescriptor? = null
  private var worker: Thread? = null
  private val stubIp = "10.111.0.1"   // in-tunnel resolver we capture DNS for
  private val tunIp  = "10.111.0.2"

  override fun onCreate() { super.onCreate(); Prefs.init(this) }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent (a sticky restart) or any action other than ACTION_STOP starts the tunnel, and
    // the running check keeps a repeated start from opening a second TUN and worker.
    when (intent?.action) {
      ACTION_STOP -> { stopTunnel(); return START_NOT_STICKY }
      else -> if (!running) startTunnel()
    }
    return START_STICKY
  }

  private fun startTunnel() {
    // The channel must exist before startForeground on Android O and later, and startForeground
    // has to run promptly after the companion's startForegroundService call, so both come before
    // anything that can fail.
    createChannel()
    startForegroundCompat()
    // The resolver is read once here; a later change to Prefs.dnsChoice only takes effect after
    // the tunnel is stopped and started again.
    val resolver = Prefs.dnsChoice

    // establish() returns null when the app has not been granted VPN permission, and exceptions
    // are mapped to null as well, so one check below covers both failures.
    tun = try {
      Builder()
        .setSession("Sir A. GPS — Secure DNS")
        .setMtu(1500)
        .addAddress(tunIp, 32)
        .addDnsServer(stubIp)
        .addRoute(stubIp, 32)                    // only the stub resolver is captured → DNS only
        .establish()
    } catch (_: Exception) { null }
    // On failure the shared flags are reset so the rest of the app does not report an active
    // tunnel.
    if (tun == null) { running = false; Prefs.dnsActive = false; stopSelf(); return }

    running = true
    // The worker is a daemon thread, so it does not keep the process alive on its own.
    worker = Thread { relayLoop(tun!!, resolver) }.apply { isDaemon = true; start() }
  }

  /**
   * Each read on the TUN descriptor yields one whole IP packet; packets that fail any check are
   * dropped without a reply.
   */
  private fun relayLoop(fd: ParcelFileDescriptor, resolverIp: String) {
    val tin = FileInputStream(fd.fileDescriptor)
    val tout = FileOutputStream(fd.fileDescriptor)
    val readBuf = ByteArray(32767)
    // protect() keeps this socket's traffic outside the VPN; blocking mode makes send and receive
    // wait, bounded by the timeout set below.
    val dns = DatagramChannel.open().apply { configureBlocking(true); protect(socket()) }

    // read() blocks, so in practice the loop ends when stopTunnel closes the descriptor and the
    // read throws, reaching the break.
    while (running && !Thread.currentThread().isInterrupted) {
      val n = try { tin.read(readBuf) } catch (_: Exception) { break }
      // 28 bytes is a minimal 20-byte IPv4 header plus an 8-byte UDP header, so anything up to
      // that carries no DNS payload.
      if (n <= 28) continue
      // IPv4 + UDP dest:53 gate
      val vihl = readBuf[0].toInt() and 0xff
      if (vihl shr 4 != 4) continue
      // The IHL nibble counts 32-bit words: a first byte of 0x45 gives version 4 and 5 × 4 = 20
      // header bytes.
      val ipHdrLen = (vihl and 0x0f) * 4
      if (ipHdrLen < 20 || n < ipHdrLen + 8) continue
      if ((readBuf[9].toInt() and 0xff) != 17) continue                      // UDP only
      // The UDP destination port sits big-endian at bytes 2–3 of the UDP header, which starts
      // right after the IP header and its options.
      val dstPort = ((readBuf[ipHdrLen + 2].toInt() and 0xff) shl 8) or (readBuf[ipHdrLen + 3].toInt() and 0xff)
      if (dstPort != 53) continue
      val dnsOff = ipHdrLen + 8
      val dnsLen = n - dnsOff
      // Queries above 8192 bytes are dropped rather than forwarded.
      if (dnsLen <= 0 || dnsLen > 8192) continue
      val query = ByteArray(dnsLen); System.arraycopy(readBuf, dnsOff, query, 0, dnsLen)

      // resolve via the chosen resolver from the protected socket
      val response = try {
        // After 2.5 seconds without an answer the query is dropped, leaving any retry to the
        // client.
        dns.socket().soTimeout = 2500
        val sendPkt = DatagramPacket(query, dnsLen, InetAddress.getByName(resolverIp), 53)
        // A reply longer than 4096 bytes is cut to 4096 by DatagramPacket; copyOf below keeps only
        // the bytes actually received.
        val recvBuf = ByteArray(4096)
        val recvPkt = DatagramPacket(recvBuf, recvBuf.size)
        dns.socket().send(sendPkt)
        dns.socket().receive(recvPkt)
        recvBuf.copyOf(recvPkt.length)
      } catch (_: SocketTimeoutException) { null } catch (_: Exception) { null } ?: continue
      if (response.isEmpty()) continue

      // build response packet: swap src/dst IP and ports, copy DNS response payload
      val total = 28 + response.size
      // The reply always carries a fixed 20-byte IP header plus 8-byte UDP header: a 100-byte DNS
      // response gives total = 128.
      val out = ByteArray(total)
      // 0x45 marks IPv4 with a 20-byte header, so any options in the query's header are not copied
      // back.
      out[0] = 0x45.toByte(); out[1] = 0
      out[2] = ((total shr 8) and 0xff).toByte(); out[3] = (total and 0xff).toByte()
      // Identification is zero, 0x40 in byte 6 sets Don't Fragment, and byte 8 sets TTL 64.
      out[4] = 0; out[5] = 0; out[6] = 0x40; out[7] = 0; out[8] = 0x40
      out[9] = 17
      // src = stub (10.111.0.1), dst = requester's src
      System.arraycopy(InetAddress.getByName(stubIp).address, 0, out, 12, 4)
      // Bytes 12–15 of the query hold its source address, which becomes the reply's destination at
      // bytes 16–19.
      System.arraycopy(readBuf, 12, out, 16, 4)                              // original src → new dst
      // UDP header: src port 53, dst port = requester's src port
      out[20] = 0; out[21] = 53
      // The client's source port is read from the query's UDP header at its real offset, ipHdrLen,
      // not at a fixed 20.
      out[22] = readBuf[ipHdrLen]; out[23] = readBuf[ipHdrLen + 1]
      // The UDP length counts its own 8-byte header: a 100-byte response gives 108.
      val respUdpLen = 8 + response.size
      out[24] = ((respUdpLen shr 8) and 0xff).toByte(); out[25] = (respUdpLen and 0xff).toByte()
      // For UDP over IPv4 a zero checksum means none was computed, so receivers do not verify it.
      out[26] = 0; out[27] = 0                                              // checksum (0 = disabled v4)
      System.arraycopy(response, 0, out, 28, response.size)
      // IP header checksum
      run {
        // Standard IPv4 header checksum: sum the ten 16-bit words, skipping the checksum field at
        // bytes 10–11, fold carries back into the low 16 bits, then take the one's complement.
        var sum = 0
        for (i in 0 until 20 step 2) if (i != 10) sum += ((out[i].toInt() and 0xff) shl 8) or (out[i+1].toInt() and 0xff)
        while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
        sum = sum.inv() and 0xffff
        out[10] = ((sum shr 8) and 0xff).toByte(); out[11] = (sum and 0xff).toByte()
      }
      // A failed write loses only that one reply; the loop keeps serving later queries.
      try { tout.write(out, 0, total) } catch (_: Exception) {}
    }
    // The upstream channel belongs to this loop and is closed only once the loop ends.
    try { dns.close() } catch (_: Exception) {}
  }

  /**
   * running is cleared before the descriptor closes, so when the worker's blocked read throws it
   * leaves the loop instead of carrying on.
   */
  private fun stopTunnel() {
    running = false
    worker?.interrupt()
    try { tun?.close() } catch (_: Exception) {}
    tun = null
    Prefs.dnsActive = false
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Called when the system withdraws VPN permission, for example when another VPN takes over; it
   * goes through the same teardown as an explicit stop.
   */
  override fun onRevoke() { stopTunnel() }

  /**
   * Clears the flag and closes the TUN if the service is destroyed without a stop; Prefs.dnsActive
   * is not changed here.
   */
  override fun onDestroy() {
    running = false
    try { tun?.close() } catch (_: Exception) {}
    super.onDestroy()
  }

  /**
   * Creating a channel that already exists with the same id leaves it unchanged, so calling this
   * on every start is harmless.
   */
  private fun createChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NotificationManager::class.java)
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Secure DNS active", NotificationManager.IMPORTANCE_LOW).apply {
          description = "Encrypted DNS tunnel for every app on this device"
        }
      )
    }
  }

  /**
   * On Android 14 and later startForeground needs an explicit service type, hence the separate
   * call.
   */
  private fun startForegroundCompat() {
    val text = "Encrypted DNS · $choiceName"
    val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      Notification.Builder(this, CHANNEL_ID)
    else Notification.Builder(this)
    n.setContentTitle("Sir A. GPS").setContentText(text)
      .setSmallIcon(android.R.drawable.ic_secure).setOngoing(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      startForeground(NOTIF_ID, n.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    else startForeground(NOTIF_ID, n.build())
  }

  companion object {
    const val ACTION_START = "com.veldeza.app.DNS_START"
    const val ACTION_STOP  = "com.veldeza.app.DNS_STOP"
    const val CHANNEL_ID = "veldeza_dns"
    const val NOTIF_ID = 1002

    /**
     * Volatile so the worker thread sees a stop set from the main thread; being in the companion,
     * it reflects the single service instance.
     */
    @Volatile var running = false

    val RESOLVERS = listOf(
      DnsResolver("Cloudflare",         "1.1.1.1",          "Fast, privacy-first — global anycast"),
      DnsResolver("Cloudflare Family",  "1.1.1.2",          "Blocks malware + adult content"),
      DnsResolver("Cloudflare Security","1.1.1.3",          "Blocks malware only"),
      DnsResolver("Google Public DNS",  "8.8.8.8",          "Fast, reliable, global"),
      DnsResolver("Quad9",              "9.9.9.9",          "Swiss — blocks malicious domains"),
      DnsResolver("AdGuard DNS",        "94.140.14.14",     "Blocks ads, trackers, phishing"),
      DnsResolver("OpenDNS",            "208.67.222.222",   "Cisco — configurable filtering"),
    )

    /**
     * Falls back to the raw address when the saved choice is not one of RESOLVERS.
     */
    val choiceName get() = RESOLVERS.firstOrNull { it.ip == Prefs.dnsChoice }?.name ?: Prefs.dnsChoice

    /**
     * dnsActive is set before the service runs; startTunnel clears it again if the TUN cannot be
     * established.
     */
    fun start(ctx: Context) {
      Prefs.dnsActive = true
      val i = Intent(ctx, DnsVpnService::class.java).setAction(ACTION_START)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
    }
    /**
     * startService can throw when the app may not start services, for example from the background;
     * the exception is ignored and dnsActive has already been cleared.
     */
    fun stop(ctx: Context) {
      Prefs.dnsActive = false
      val i = Intent(ctx, DnsVpnService::class.java).setAction(ACTION_STOP)
      try { ctx.startService(i) } catch (_: Exception) {}
    }
  }
}
