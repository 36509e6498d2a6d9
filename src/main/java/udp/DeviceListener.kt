/*
 * Callbacks the device link makes to registered listeners: connection state, button presses,
 * battery level and frames with their angle.
 */
package udp

import android.graphics.Bitmap

interface DeviceListener {
    fun connectStateChanged(isConnect: Boolean, deviceName: String?)
    fun onButtonPressed()
    fun receiveBatteryData(battery: Int)
    fun receiveImageData(bitmap: Bitmap, angle: Int)
}
