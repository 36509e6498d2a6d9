/*
 * Bridges an otoscope device reached over UDP to React Native and to native camera views. JS
 * starts and stops monitoring through promise methods, which hand this module as DeviceListener to
 * UdpManager.register. The listener callbacks then bring connection changes, battery levels,
 * frames and button presses. Each callback updates cached state (latest frame, angle, connection,
 * battery), emits an event to JS and forwards the change to every attached OtoscopeCameraView;
 * views find the module through the static getInstance. Captures take the cached frame, optionally
 * mirror it, process it with BitmapTools on a background thread and report the outcome as an
 * onPhotoCaptured event from the main thread.
 */
package com.mivivan.otoscopeCamera

import android.graphics.Bitmap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import udp.DeviceListener
import udp.UdpManager

/**
 * OtoscopeCameraModule - 耳镜设备管理 Native Module
 * 负责设备连接、UDP 通信、启动/停止监听
 */
class OtoscopeCameraModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext), DeviceListener {
    
    companion object {
        const val NAME = "OtoscopeCameraModule"
        
        // Events
        private const val EVENT_DEVICE_BUTTON_PRESSED = "onButtonPressed"
        private const val EVENT_DEVICE_PHOTO_CAPTURED = "onPhotoCaptured"
        private const val EVENT_DEVICE_CONNECTION_CHANGE = "onConnectionChange"
        private const val EVENT_DEVICE_BATTERY_UPDATE = "onBatteryUpdate"
        
        // 单例引用 - 用于 View 和 Module 通信
        @Volatile
        private var instance: OtoscopeCameraModule? = null
        
        /**
         * Returns the most recently constructed module, because init overwrites instance, or null
         * before any module exists.
         */
        fun getInstance(): OtoscopeCameraModule? = instance
    }

    private val tag = "OtoscopeCameraModule"

    override fun getName(): String = NAME

    /**
     * Releases the UDP manager only while monitoring is on; cached status and attached views are
     * left as they are.
     */
    override fun invalidate() {
        super.invalidate()
        if (isMonitoring) {
            udpManager?.removeListener(this)
            udpManager?.release()
            isMonitoring = false
        }
    }
    
    // UDP 管理器
    private var udpManager: UdpManager? = null
    /**
     * Guards start and stop, so repeated calls neither register a second manager nor release one
     * twice.
     */
    private var isMonitoring = false
    
    // 当前状态
    private var currentConnectState = false
    private var currentDeviceType = "Unknown"
    private var currentBatteryValue = 0

    /**
     * addListener and removeListeners exist only for the JS event emitter to call; sendEvent emits
     * whatever counts they pass.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Required for RN Built-in Event Emitter
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for RN Built-in Event Emitter
    }

    // ========== JS 可调用的 Methods ==========
    
    /**
     * 启动设备监听 (UDP)
     */
    @ReactMethod
    fun startMonitoring(promise: Promise) {
        try {
            // Calling this while already monitoring resolves true without registering again.
            if (!isMonitoring) {
                udpManager = UdpManager.register(this)
                isMonitoring = true
                android.util.Log.d(tag, "Started monitoring with ${attachedViews.size} attached views")
            }
            promise.resolve(true)
        } catch (e: Exception) {
            android.util.Log.e(tag, "Failed to start monitoring: ${e.message}")
            promise.reject("START_MONITORING_FAILED", "Failed to start monitoring: ${e.message}")
        }
    }

    /**
     * 停止设备监听
     */
    @ReactMethod
    fun stopMonitoring(promise: Promise) {
        try {
            // Cached status goes back to the field defaults, so getCurrentDeviceStatus and newly
            // attached views see a disconnected device. Mirror mode and image scale are kept.
            if (isMonitoring) {
                udpManager?.removeListener(this)
                udpManager?.release()
                isMonitoring = false
                currentConnectState = false
                currentBatteryValue = 0
                currentDeviceType = "Unknown"
                currentBitmap = null
                currentAngle = 0f

                // 清除所有 View 的图像
                attachedViews.forEach { view ->
                    view.stopMonitoring()
                }

                android.util.Log.d(tag, "Stopped monitoring")
            }
            promise.resolve(true)
        } catch (e: Exception) {
            android.util.Log.e(tag, "Failed to stop monitoring: ${e.message}")
            promise.reject("STOP_MONITORING_FAILED", "Failed to stop monitoring: ${e.message}")
        }
    }

    /**
     * 手动拍照
     */
    @ReactMethod
    fun capturePhoto(promise: Promise) {
        try {
            // Resolves as soon as processing has started, not when it ends. The photo or the
            // failure arrives later as an onPhotoCaptured event with trigger manual.
            if (currentBitmap != null) {
                performCapture("manual")
                promise.resolve(true)
            } else {
                promise.reject("NO_FRAME", "No frame available for capture")
            }
        } catch (e: Exception) {
            promise.reject("CAPTURE_FAILED", "Failed to capture photo: ${e.message}")
        }
    }

    /**
     * 获取电池数据
     */
    @ReactMethod
    fun getBatteryData(promise: Promise) {
        try {
            // Resolves true without any battery value; values only reach JS through
            // receiveBatteryData and the onBatteryUpdate event. With no manager the safe call
            // sends nothing and still resolves true.
            udpManager?.sendHeartbeatAsync()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("GET_BATTERY_FAILED", "Failed to get battery data: ${e.message}")
        }
    }

    /**
     * 获取当前设备状态
     */
    @ReactMethod
    fun getCurrentDeviceStatus(promise: Promise) {
        try {
            // A snapshot of cached state: battery is 0 and deviceType Unknown until the device
            // reports them, and again after stopMonitoring.
            val status = Arguments.createMap().apply {
                putBoolean("connected", currentConnectState)
                putString("deviceType", currentDeviceType)
                putInt("battery", currentBatteryValue)
                putBoolean("isMonitoring", isMonitoring)
            }
            promise.resolve(status)
        } catch (e: Exception) {
            promise.reject("GET_STATUS_FAILED", "Failed to get device status: ${e.message}")
        }
    }

    /**
     * 设置View的缩放
     */
    @ReactMethod
    fun setImageScale(imageScale: Float, promise: Promise) {
        try {
            currentImageScale = imageScale
            // 通知所有 View
            attachedViews.forEach { view ->
                view.setImageScale(imageScale)
            }
            android.util.Log.d(tag, "Image scale set to: $imageScale")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SET_IMAGE_SCALE_FAILED", "Failed to set image scale: ${e.message}")
        }
    }

    /**
     * 设置镜像模式
     */
    @ReactMethod
    fun setMirrorMode(mirror: Boolean, promise: Promise) {
        try {
            // Only the flag changes. Frames already shown are not redrawn; the flag applies from
            // the next receiveImageData broadcast and the next capture.
            currentMirror = mirror
            android.util.Log.d(tag, "Mirror mode set to: $mirror")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SET_MIRROR_FAILED", "Failed to set mirror mode: ${e.message}")
        }
    }

    @ReactMethod
    fun startPreview(promise: Promise) {
        try {
            // Before startMonitoring, udpManager is null, so nothing is sent yet the promise still
            // resolves true. stopPreview behaves the same way.
            udpManager?.sendStartImagesAsync()
            android.util.Log.d(tag, "Preview started")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("START_PREVIEW_FAILED", "Failed to start preview: ${e.message}")
        }
    }

    @ReactMethod
    fun stopPreview(promise: Promise) {
        try {
            udpManager?.sendStopImagesAsync()
            android.util.Log.d(tag, "Preview stopped")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STOP_PREVIEW_FAILED", "Failed to stop preview: ${e.message}")
        }
    }

    // UDP 设备监听接口实现

    override fun connectStateChanged(isConnect: Boolean, deviceName: String?) {
        // Repeated reports of the same state are dropped, so a new deviceName arriving without a
        // state change is neither recorded nor sent.
        if (currentConnectState == isConnect) return
        
        currentConnectState = isConnect
        currentDeviceType = deviceName ?: "Unknown"
        
        val params = Arguments.createMap().apply {
            putBoolean("connected", isConnect)
            putString("deviceType", currentDeviceType)
            putLong("timestamp", System.currentTimeMillis())
        }
        sendEvent(EVENT_DEVICE_CONNECTION_CHANGE, params)
        
        // 通知所有 View 更新连接状态
        attachedViews.forEach { view ->
            view.updateConnection(isConnect, currentDeviceType)
        }
        
        android.util.Log.d(tag, "Connection state changed: $isConnect, device: $currentDeviceType, notified ${attachedViews.size} views")
    }

    override fun onButtonPressed() {
        // 发送按钮按压事件 (JS Layer)
        val params = Arguments.createMap().apply {
            putLong("timestamp", System.currentTimeMillis())
        }
        // JS gets the button event first, then performCapture emits onPhotoCaptured with trigger
        // deviceButton.
        sendEvent(EVENT_DEVICE_BUTTON_PRESSED, params)
        
        // 原生层处理拍照逻辑
        performCapture("deviceButton")
        
        android.util.Log.d(tag, "Device button pressed")
    }

    override fun receiveBatteryData(battery: Int) {
        // Unchanged levels are ignored, so JS and views hear each battery value once until it
        // changes.
        if (currentBatteryValue == battery) return
        
        currentBatteryValue = battery
        val params = Arguments.createMap().apply {
            putInt("battery", battery)
            putLong("timestamp", System.currentTimeMillis())
        }
        sendEvent(EVENT_DEVICE_BATTERY_UPDATE, params)
        
        // 通知所有 View 更新电池状态
        attachedViews.forEach { view ->
            view.setBattery(battery)
        }
        
        android.util.Log.d(tag, "Battery data received: $battery, notified ${attachedViews.size} views")
    }

    // Event 发送辅助方法
    private fun sendEvent(eventName: String, params: WritableMap) {
        try {
            // Errors from getting the emitter or emitting are logged and swallowed, so a failed
            // emit does not propagate to the callback that sent it.
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
            android.util.Log.d(tag, "Event sent: $eventName")
        } catch (e: Exception) {
            android.util.Log.e(tag, "Failed to send event $eventName: ${e.message}")
        }
    }
    
    // View 管理 - 支持多个 View 同时显示
    private val attachedViews = mutableSetOf<OtoscopeCameraView>()
    /**
     * currentBitmap and currentAngle hold the latest frame from receiveImageData; captures and
     * newly attached views read them.
     */
    private var currentBitmap: Bitmap? = null
    private var currentAngle: Float = 0f
    private var currentMirror = false
    private var currentImageScale = 1.0f // 当前缩放比例
    private val bitmapTools = BitmapTools.getInstance() // 图像处理工具

    init {
        // Each construction replaces the static reference that views use to reach the module.
        instance = this
        android.util.Log.d(tag, "OtoscopeCameraModule instance created")
    }
    
    fun attachView(view: OtoscopeCameraView) {
        // The new view is replayed the last frame (if any), the connection and the battery, so it
        // need not wait for the next device callback. currentAngle came from an Int, so toInt
        // gives the same value back.
        attachedViews.add(view)
        android.util.Log.d(tag, "View attached, total views: ${attachedViews.size}")

        // 发送当前状态给新连接的 View
        currentBitmap?.let { bitmap ->
            view.displayFrame(bitmap, currentAngle.toInt(), currentMirror)
        }
        view.updateConnection(currentConnectState, currentDeviceType)
        view.setBattery(currentBatteryValue)
    }
    
    fun detachView(view: OtoscopeCameraView) {
        attachedViews.remove(view)
        android.util.Log.d(tag, "View detached, remaining views: ${attachedViews.size}")
    }
    
    /**
     * No dedupe: every frame replaces the cached one and goes to all views with the current mirror
     * flag.
     */
    override fun receiveImageData(bitmap: Bitmap, angle: Int) {
        currentBitmap = bitmap
        currentAngle = angle.toFloat()

        // 广播给所有附着的 View 显示
        attachedViews.forEach { view ->
            view.displayFrame(bitmap, angle, currentMirror)
        }
    }

    /**
     * 执行拍照处理逻辑，供按钮事件和手动触发共用
     */
    private fun performCapture(triggerType: String) {
        val bitmap = currentBitmap ?: run {
            android.util.Log.w(tag, "No current frame available for capture")
            sendCaptureFailedEvent(triggerType, "No frame available")
            return
        }
        
        // 如果启用镜像，先镜像bitmap
        val processedBitmap = if (currentMirror) {
            bitmapTools.mirror(bitmap)
        } else {
            bitmap
        }

        // 使用 Thread 异步执行图像处理，避免阻塞
        try {
            // The closure reads currentAngle and currentMirror when the thread runs, not when the
            // capture was triggered, so a frame arriving in between changes the angle used.
            Thread {
                // 在后台执行图像处理
                val captureResult = bitmapTools.capture(processedBitmap, currentAngle, currentMirror)
                // 回到主线程发送事件
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    if (captureResult != null) {
                        android.util.Log.d(tag, "Photo captured successfully ($triggerType): ${captureResult.width}x${captureResult.height}")
                        sendCaptureSuccessEvent(triggerType, captureResult)
                    } else {
                        android.util.Log.w(tag, "Photo capture failed ($triggerType)")
                        sendCaptureFailedEvent(triggerType, "Processing failed")
                    }
                }
            }.start()
        } catch (e: Exception) {
            android.util.Log.e(tag, "Error capturing photo ($triggerType): ${e.message}")
            sendCaptureFailedEvent(triggerType, "Error: ${e.message}")
        }
    }

    private fun sendCaptureSuccessEvent(triggerType: String, result: BitmapTools.CaptureResult) {
        val captureParams = Arguments.createMap().apply {
            putString("trigger", triggerType)
            putBoolean("success", true)
            putString("imageBase64", result.base64)
            putInt("imageWidth", result.width)
            putInt("imageHeight", result.height)
            // The angle is read again when the event is built, from currentAngle at that moment.
            putDouble("captureAngle", currentAngle.toDouble())
            putBoolean("isMirror", currentMirror)
        }
        sendEvent(EVENT_DEVICE_PHOTO_CAPTURED, captureParams)
    }

    /**
     * Failures use the same event name as successes. Listeners tell them apart by the success flag
     * and read error instead of the image fields.
     */
    private fun sendCaptureFailedEvent(triggerType: String, reason: String) {
        val errorParams = Arguments.createMap().apply {
            putString("trigger", triggerType)
            putBoolean("success", false)
            putString("error", reason)
        }
        sendEvent(EVENT_DEVICE_PHOTO_CAPTURED, errorParams)
    }
}
