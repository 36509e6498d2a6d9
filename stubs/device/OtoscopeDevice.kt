/*
 * Stand-in for the WiFi otoscope itself, which can't be had here. On 127.0.0.1 it listens on 8098
 * (commands) and 8096 (images) and answers the sender: the heartbeat with a battery reply, the
 * status query with a name reply ('W', a CPQ1); the start images command starts a stream of JPEG
 * frames sent from 8096 with a tilt that turns from frame to frame, the stop images one stops it.
 * pressButton() sends the device button's report.
 */
package device

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import udp.Commands

class OtoscopeDevice : Closeable {
    @Volatile
    var battery = 80

    /** A 640x480 JPEG: a yellow arrow pointing up on blue. */
    val picture: ByteArray = drawPicture()

    private val commandSocket = DatagramSocket(8098, InetAddress.getLoopbackAddress())
    private val imageSocket = DatagramSocket(8096, InetAddress.getLoopbackAddress())

    @Volatile
    private var app: SocketAddress? = null

    @Volatile
    private var streaming = false
    private var frameId = 0

    init {
        thread(isDaemon = true) { serve(commandSocket) }
        thread(isDaemon = true) { serve(imageSocket) }
        thread(isDaemon = true) { stream() }
    }

    private fun serve(socket: DatagramSocket) {
        val buffer = ByteArray(64)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: IOException) {
                return
            }
            app = packet.socketAddress
            when (buffer[1].toInt()) {
                Commands.BATTERY -> reply(socket, byteArrayOf(0, Commands.BATTERY.toByte(), battery.toByte()))
                Commands.DEVICE_NAME -> reply(socket, byteArrayOf(0, Commands.DEVICE_NAME.toByte(), 0, 'W'.code.toByte()))
                Commands.START_IMAGES -> streaming = true
                Commands.STOP_IMAGES -> streaming = false
            }
        }
    }

    private fun reply(socket: DatagramSocket, data: ByteArray) {
        app?.let { socket.send(DatagramPacket(data, data.size, it)) }
    }

    fun pressButton() = reply(commandSocket, byteArrayOf(0, 0x20))

    private fun stream() {
        var degrees = 0.0
        while (!imageSocket.isClosed) {
            if (streaming) {
                val radians = Math.toRadians(degrees)
                sendFrame(picture, (200 * sin(radians)).roundToInt(), (200 * cos(radians)).roundToInt(), 100)
                degrees = (degrees + 10) % 360
            }
            Thread.sleep(100)
        }
    }

    /**
     * Sends [jpeg] as one frame in datagrams of at most 1472 bytes: an 8-byte header (frame id; 1 on
     * the last packet, else 0; the packet count, or [packetCount] if given; the tilt x, y, z as 10-bit
     * sign-magnitude values in bits 20-29, 10-19 and 0-9 of four bytes; one unused byte), then up to
     * [payload] JPEG bytes.
     */
    @Synchronized
    fun sendFrame(jpeg: ByteArray, x: Int, y: Int, z: Int, packetCount: Int? = null, payload: Int = 1464) {
        val target = app ?: return
        val packets = (jpeg.size + payload - 1) / payload
        val tilt = (signMagnitude(x) shl 20) or (signMagnitude(y) shl 10) or signMagnitude(z)
        frameId++
        for (i in 0 until packets) {
            val from = i * payload
            val length = min(payload, jpeg.size - from)
            val datagram = ByteArray(8 + length)
            datagram[0] = frameId.toByte()
            datagram[1] = if (i == packets - 1) 1 else 0
            datagram[2] = (packetCount ?: packets).toByte()
            for (b in 0..3) datagram[3 + b] = (tilt shr (24 - 8 * b)).toByte()
            System.arraycopy(jpeg, from, datagram, 8, length)
            imageSocket.send(DatagramPacket(datagram, datagram.size, target))
            // Paced so that a large frame doesn't overrun the app's receive buffer.
            if (i % 32 == 31) Thread.sleep(1)
        }
    }

    private fun signMagnitude(value: Int) = if (value < 0) 0x200 or -value else value

    private fun drawPicture(): ByteArray {
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(20, 50, 140)
        graphics.fillRect(0, 0, 640, 480)
        graphics.color = Color.YELLOW
        graphics.fillPolygon(intArrayOf(320, 200, 440), intArrayOf(40, 220, 220), 3)
        graphics.fillRect(280, 220, 80, 220)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    override fun close() {
        streaming = false
        commandSocket.close()
        imageSocket.close()
    }
}
