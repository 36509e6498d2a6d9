/*
 * Shows incoming bitmaps through the BitmapCircleView parent and holds the connection, device
 * type, battery, angle and mirror state that getCurrentStatus reports. The view registers itself
 * with the OtoscopeCameraModule singleton when it is built. It registers again on window attach if
 * it holds no module, and unregisters on window detach. stopMonitoring returns every status field
 * to its initial value.
 */
package com.mivivan.otoscopeCamera

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import com.facebook.react.bridge.ReactContext

class OtoscopeCameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : BitmapCircleView(context, attrs) {

    private var battery = 0
    private var angle = 0f
    private var mirror = false
    private var module: OtoscopeCameraModule? = null
    private var connected = false

    private val TAG = "OtoscopeCameraView"

    private var reactContext: ReactContext? = context as? ReactContext

    private var deviceType = "Unknown"

    private var bitmapTools = BitmapTools.getInstance()

    init {
        Log.d(TAG, "Initializing OtoscopeCameraView")
        attachToModule()
    }

    /**
     * Failures are logged and swallowed, which leaves module null so onAttachedToWindow tries
     * again later.
     */
    private fun attachToModule() {
        try {
            module = OtoscopeCameraModule.getInstance()
            module?.attachView(this)
            Log.d(TAG, "Attached to module successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to attach to module: ${e.message}")
        }
    }

    /**
     * module is cleared only when detachView returns normally; if it throws, the reference stays,
     * and onAttachedToWindow will not re-attach.
     */
    private fun detachFromModule() {
        try {
            module?.detachView(this)
            module = null
            Log.d(TAG, "Detached from module")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to detach from module: ${e.message}")
        }
    }
    /**
     * Builds a new map on each call, so callers get a snapshot; angle is the Float stored by
     * displayFrame.
     */
    fun getCurrentStatus(): Map<String, Any> {
        return mapOf(
            "connected" to connected,
            "deviceType" to deviceType,
            "battery" to battery,
            "angle" to angle,
            "mirror" to mirror
        )
    }

    /**
     * These values match the field initialisers, so the status after stopping equals that of a
     * newly built view.
     */
    fun stopMonitoring() {
        setBitmap(null)
        connected = false
        deviceType = "Unknown"
        battery = 0
        angle = 0f
        mirror = false

        Log.d(TAG, "Monitoring stopped, view reset")
    }

    /**
     * Detaching first clears module, so attachToModule always fetches the singleton again.
     */
    fun refreshModuleConnection() {
        detachFromModule()
        attachToModule()
        Log.d(TAG, "Module connection refreshed")
    }

    fun setBattery(battery: Int) {
            this.battery = battery
            Log.d(TAG, "Battery updated: $battery%")

    }

    fun updateConnection(connected: Boolean, deviceType: String) {
            this.connected = connected
            this.deviceType = deviceType
            Log.d(TAG, "Connection state updated: $connected, device: $deviceType")

    }

    /**
     * The rotation sign depends on mirror: angle 90 without mirror gives setRotate(-90f), and with
     * mirror it gives setRotate(90f). The fields are written before the view calls, so if one of
     * those throws, the stored angle and mirror still change and the exception is discarded.
     */
    fun displayFrame(bitmap: Bitmap, angle: Int, mirror: Boolean) {
        try {
            this.angle = angle.toFloat()
            this.mirror = mirror
            setRotate(if (!mirror) -this.angle else this.angle)
            setMirror(mirror)
            setBitmap(bitmap)
        } catch (e: Exception) {
            // Frame display errors are ignored
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.d(TAG, "View attached to window")

        // Re-attach to module if needed
        if (module == null) {
            attachToModule()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "View detached from window")
        detachFromModule()
    }

    fun setImageScale(scale: Float) {

            setCurrentScale(scale)

            Log.d(TAG, "Image scale set to: $scale")

    }

    /**
     * Changes only the flip; the rotation sign that displayFrame picks is set again on the next
     * frame.
     */
    fun setMirrorMode(mirror: Boolean) {
            this.mirror = mirror
            setMirror(mirror)

    }
}
