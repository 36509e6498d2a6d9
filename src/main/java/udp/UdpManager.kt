/*
 * Talks to a device over UDP through one socket bound to localPort: a background thread receives
 * both image chunks and control replies, while two timers send heartbeats and status queries.
 * Datagrams from source port 8096 are treated as image chunks, reassembled into frameBuffer,
 * decoded to a Bitmap with a smoothed angle taken from header bytes, and passed to listeners;
 * other datagrams are dispatched on their second byte to the battery, device-name or button
 * handlers. The status timer counts ticks since the last device-name reply and reports connected
 * or lost from that count. start must run first, because every send is skipped while socket is
 * null, and release tears everything down and clears the shared instance.
 */
package udp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.atan2

/**
 * Reached only through register, because the constructor is private.
 */
internal class UdpManager private constructor() {
    private var socket: DatagramSocket? = null
    private var heartbeatTimer: Timer? = null
    private var statusTimer: Timer? = null
    private var heartbeatTask: TimerTask? = null
    private var statusTask: TimerTask? = null
    /**
     * Incremented on every status tick and reset to zero by a device-name reply, so it counts
     * ticks without contact.
     */
    private var missedCount = 0
    /**
     * Connection state is reported only while this equals "CPQ1".
     */
    private var deviceName: String? = null
    var connected = false

    /**
     * frameId, packetCount and frameLength hold the reassembly state of the frame in progress, and
     * only the receiver thread updates them during normal operation.
     */
    private var frameId: Byte = 0
    private var packetCount: Byte = 0
    private var frameLength = 0

    /**
     * Holds the bytes of one frame (1,024,000 bytes); a chunk that would overflow it drops the
     * whole frame.
     */
    private val frameBuffer = ByteArray(1000 * 1024)

    // Settings: the device's host and this app's own UDP port.
    private val deviceHost = System.getProperty("otoscope.deviceHost", "192.168.1.100")
    /**
     * toInt throws NumberFormatException during construction if the property is not an integer.
     */
    private val localPort = System.getProperty("otoscope.localPort", "8098").toInt()

    /**
     * Holds up to historySize recent angles, oldest first, each unwrapped relative to the oldest.
     */
    private var angleHistory = mutableListOf<Float>()
    private val historySize = 5

    /**
     * Copy-on-write, so the receiver and timer threads can iterate while other threads add or
     * remove listeners.
     */
    var listeners = CopyOnWriteArrayList<DeviceListener>()

    companion object {
        @Volatile
        private var instance: UdpManager? = null

        // Double-checked locking creates and starts the instance once, and later calls return it
        // without restarting. A listener already present (by equals) is not added again. If start
        // throws, instance stays null and the exception propagates.
        fun register(listener: DeviceListener): UdpManager {
            if (instance == null) {
                synchronized(UdpManager::class.java) {
                    if (instance == null) {
                        // start runs before the listener list is replaced. The instance is
                        // published only once it is fully built.
                        instance = UdpManager().apply {
                            start()
                            listeners = CopyOnWriteArrayList()
                        }
                    }
                }
            }
            if (!instance!!.listeners.contains(listener)) {
                instance!!.listeners.add(listener)
            }
            return instance!!
        }
    }

    private fun resetFrameState() {
        frameLength = 0
        packetCount = 0
        frameId = 0
    }

    @Throws(IOException::class)
    private fun sendCommand(data: ByteArray) {
        // Resolves the host on every send and goes to device port 8098; does nothing while socket
        // is null.
        socket?.send(DatagramPacket(data, data.size, InetAddress.getByName(deviceHost), 8098))
    }

    @Throws(IOException::class)
    private fun sendReply(data: ByteArray) {
        // Image start and stop replies go to device port 8096.
        socket?.send(DatagramPacket(data, data.size, InetAddress.getByName(deviceHost), 8096))
    }

    /**
     * Unwraps the new angle against the oldest stored one so that averaging works across 0/360.
     * Example: history [350] and current 10 give a diff of -340, so 370 is stored and the average
     * of 350 and 370 is 360, which becomes 0.
     */
    private fun smoothAngle(currentAngle: Float): Float {
        var smoothedAngle = currentAngle
        if (angleHistory.isNotEmpty()) {
            val lastAngle = angleHistory.first()
            val diff = smoothedAngle - lastAngle
            if (diff > 180f) {
                smoothedAngle -= 360f
            } else if (diff < -180f) {
                smoothedAngle += 360f
            }
        }
        angleHistory.add(smoothedAngle)
        if (angleHistory.size > historySize) {
            angleHistory.removeAt(0)
        }

        // The mean is folded back into the range [0, 360).
        smoothedAngle = angleHistory.average().toFloat()
        smoothedAngle %= 360f
        if (smoothedAngle < 0) {
            smoothedAngle += 360f
        }
        return smoothedAngle
    }

    private fun sendStartImages() {
        try {
            sendReply(Commands.startImages())
        } catch (e: Exception) {
        }
    }

    private fun sendStopImages() {
        try {
            sendReply(Commands.stopImages())
        } catch (e: Exception) {
        }
    }

    private fun notifyBattery(data: ByteArray) {
        // The level is the third byte, passed on as its signed value.
        val battery = data[2]
        listeners.forEach {
            it.receiveBatteryData(battery.toInt())
        }
    }

    private fun updateDeviceName(data: ByteArray) {
        missedCount = 0
        // Any name reply counts as contact, so missedCount restarts from zero.
        deviceName = if (data[3] == 'W'.code.toByte()) "CPQ1" else "Unknown"
    }

    private fun decodeAngle(bits: Int): Int {
        // Sign-magnitude 10-bit value: bit 9 marks a negative value and the low 9 bits give the
        // magnitude, so 0x205 becomes -5 and 0x005 becomes 5.
        return if ((bits and 0x200) == 0x200) -(bits and 0x1FF) else (bits and 0x3FF)
    }

    /**
     * Header layout: byte 0 is the frame id, byte 1 is the EOF flag (1 means last chunk), byte 2
     * is the expected chunk count, bytes 3..6 hold the angle, and the payload starts at offset 8.
     * A chunk with a new frame id discards any partial frame.
     */
    private fun handleChunk(data: ByteArray, len: Int) {
        val currFrameId = data[0]
        val isEOF = data[1] == 1.toByte()
        val pktCnt = data[2]
        var jpegLength = frameLength

        val chunkLen = len - 8
        if (frameId != currFrameId) {
            frameId = currFrameId
            packetCount = 0
            jpegLength = 0
        }

        if (jpegLength + chunkLen > frameBuffer.size) {
            Log.e("UDPManager", "Buffer overflow: frame too large, reset. jpeg_len=${jpegLength} len=${chunkLen} size=${frameBuffer.size}")
            packetCount = 0
            frameId = currFrameId
            frameLength = 0
            return
        }

        System.arraycopy(data, 8, frameBuffer, jpegLength, chunkLen)
        jpegLength += chunkLen
        // Kept as a Byte so it wraps the same way as the header count it is compared with.
        packetCount = (packetCount + 1).toByte()

        if (isEOF) {
            // A frame is decoded only if the number of chunks received matches the header count;
            // otherwise it is dropped. In both cases the state is reset for the next frame.
            if (packetCount == pktCnt) {
                val angle = parseAngle(data)
                decodeImage(jpegLength, angle)
            } else {
                Log.w("UDPManager", "EOF reached but packet count mismatch: g_pkt_cnt=${packetCount} pkt_cnt=$pktCnt")
            }
            frameId++
            packetCount = 0
            jpegLength = 0
        }

        // jpegLength is local, so the running length has to be stored back for the next chunk.
        frameLength = jpegLength
    }

    private fun decodeImage(length: Int, angle: Int) {
        try {
            val bitmapOptions = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
            // Reads the shared frameBuffer, which is safe only because this runs synchronously
            // inside handleChunk, before the next chunk arrives.
            val bitmap = BitmapFactory.decodeByteArray(frameBuffer, 0, length, bitmapOptions)
            if (bitmap != null) {
                val smoothedAngle = smoothAngle(angle.toFloat())
                listeners.forEach {
                    it.receiveImageData(bitmap, smoothedAngle.toInt())
                }
            } else {
                resetFrameState()
            }
        } catch (e: Exception) {
            Log.e("TAG", "图片解码异常: ${e.message}")
            resetFrameState()
        }
    }

    private fun parseAngle(data: ByteArray): Int {
        // Bytes 3..6 hold three packed 10-bit signed axis values
        val angleData = (0 until 4).fold(0) { acc, i -> (acc shl 8) or (data[i + 3].toInt() and 0xFF) }
        val x = decodeAngle(angleData shr 20)
        val y = decodeAngle(angleData shr 10)
        val z = decodeAngle(angleData)
        // Radians divided by π and multiplied by 1800 give tenths of a degree; the value is
        // truncated, negated and divided by 10. Example: x = y = 100 gives π/4, then 450, then
        // -45.
        return -(atan2(x.toDouble(), y.toDouble()) / Math.PI * 1800).toInt() / 10
    }

    private fun sendHeartbeat() {
        try {
            sendCommand(Commands.heartbeat())
        } catch (e: Exception) {
        }
    }

    private fun sendStatus() {
        try {
            sendCommand(Commands.statusQuery())
        } catch (e: Exception) {
        }
    }

    /**
     * Both tasks run immediately, then heartbeat every 3 s and status every 1 s; the timers exist
     * only after start.
     */
    private fun startTimers() {
        heartbeatTask = object : TimerTask() {
            override fun run() {
                sendHeartbeatAsync()
            }
        }

        statusTask = object : TimerTask() {
            override fun run() {
                // State is reported on every tick, not only when it changes.
                deviceName?.let { name ->
                    if (name == "CPQ1") {
                        if (missedCount > 4) {
                            connected = false
                            listeners.forEach {
                                it.connectStateChanged(false, name)
                            }
                            Log.d("UDPManager", "Connection lost: $name")
                        } else {
                            connected = true
                            listeners.forEach {
                                it.connectStateChanged(true, name)
                            }
                            Log.d("UDPManager", "Connection established: $name")
                        }
                    }
                }
                // Counted after the check, so ticks that see 0 to 4 still report connected and the
                // sixth tick after the last reply reports lost.
                missedCount += 1
                sendStatusAsync()
            }
        }

        heartbeatTimer?.schedule(heartbeatTask, 0, 3000)
        statusTimer?.schedule(statusTask, 0, 1000)
    }

    private fun notifyButtonPressed() {
        Log.d("UDPManager", listeners.toString())
        listeners.forEach { it.onButtonPressed() }
    }

    private fun receiveLoop() {
        // Datagrams longer than 1472 bytes are truncated; this buffer is reused, so handlers must
        // finish before the next receive.
        val packetBuffer = ByteArray(1472)
        val packet = DatagramPacket(packetBuffer, packetBuffer.size)
        while (true) {
            try {
                (socket ?: break).receive(packet)
                if (packet.port == 8096) {
                    handleChunk(packetBuffer, packet.length)
                } else {
                    when (packetBuffer[1]) {
                        Commands.BATTERY.toByte() -> notifyBattery(packetBuffer)
                        Commands.DEVICE_NAME.toByte() -> updateDeviceName(packetBuffer)
                        0x20.toByte() -> {
                            Log.d("🔥 🔥 🔥", "按键点击 ")
                            notifyButtonPressed()
                        }
                    }
                }
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Each async send spawns a new thread to keep network I/O off the caller, and failures are
     * dropped.
     */
    fun sendStartImagesAsync() {
        try {
            Thread { sendStartImages() }.start()
        } catch (e: Exception) {
        }
    }

    fun sendStopImagesAsync() {
        try {
            Thread { sendStopImages() }.start()
        } catch (e: Exception) {
        }
    }

    fun sendHeartbeatAsync() {
        try {
            Thread { sendHeartbeat() }.start()
        } catch (e: Exception) {
        }
    }

    fun sendStatusAsync() {
        try {
            Thread { sendStatus() }.start()
        } catch (e: Exception) {
        }
    }


    /**
     * The timers are created before the socket; if the socket or receiver fails, release clears
     * everything (including instance) and the error is rethrown, so the timers never start.
     */
    fun start() {
        heartbeatTimer = Timer()
        statusTimer = Timer()
        missedCount = 0
        try {
            socket = DatagramSocket(localPort).apply {
                soTimeout = 500
            }
            Log.d("UDPManager", "Socket created")
            startReceiver()
        } catch (e: Exception) {
            release()
            throw e
        }
        // 启动定时任务
        startTimers()
    }

    fun startReceiver() {
        Thread { receiveLoop() }.start()
    }

    /**
     * Tasks and timers are cancelled before the socket closes, so no later tick can send; setting
     * socket to null then ends the receive loop.
     */
    fun release() {
        try {
            Log.d("UDPManager", "Releasing UDPManager resources")
            // 取消定时任务
            heartbeatTask?.cancel()
            statusTask?.cancel()
            // 停止定时器
            heartbeatTimer?.cancel()
            statusTimer?.cancel()

            // 清空引用（帮助GC）
            heartbeatTask = null
            statusTask = null
            heartbeatTimer = null
            statusTimer = null

            // 关闭 socket
            socket?.close()
            socket = null

            // 清空实例引用（如果是单例）
            instance = null

            // 清空listener
            listeners.clear()

            // 重置状态
            deviceName = null
            connected = false
            missedCount = 0
            resetFrameState()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun removeListener(listener: DeviceListener) {
        listeners.remove(listener)
        Log.d("UDPManager", "Listener removed, remaining: ${listeners.size}")
    }
}
