/*
 * Each command is a fresh two-byte array, a zero followed by its kind cut to a byte; every
 * constant fits in one byte, so nothing is lost in the cut.
 */
package udp

/**
 * Commands to the device. Like its replies, each carries its kind in byte 1: the heartbeat asks for
 * the battery reply (34), the status query for the name reply (25); the image port commands start
 * and stop the frame stream.
 */
object Commands {
    const val BATTERY = 34
    const val DEVICE_NAME = 25
    const val START_IMAGES = 0x30
    const val STOP_IMAGES = 0x31

    fun heartbeat() = byteArrayOf(0, BATTERY.toByte())

    fun statusQuery() = byteArrayOf(0, DEVICE_NAME.toByte())

    fun startImages() = byteArrayOf(0, START_IMAGES.toByte())

    fun stopImages() = byteArrayOf(0, STOP_IMAGES.toByte())
}
