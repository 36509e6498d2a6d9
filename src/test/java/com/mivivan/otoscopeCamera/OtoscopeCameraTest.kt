/*
 * Runs the otoscope module, its views and UdpManager against an OtoscopeDevice made for each test,
 * with JsSide acting as JavaScript. connect starts monitoring, waits for the connected event and
 * registers a listener that records every frame and its angle, so frameShown can wait for a new
 * frame. stop ends monitoring and closes the device after every test. The last group of tests
 * checks the rules under the module directly: angle decoding, frame assembly, loss detection and
 * BitmapTools.capture.
 */
package com.mivivan.otoscopeCamera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import android.view.ViewGroup.LayoutParams
import com.facebook.react.uimanager.ThemedReactContext
import com.mivivan.JsSide
import com.mivivan.await
import device.OtoscopeDevice
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import udp.DeviceListener
import udp.UdpManager

@RunWith(RobolectricTestRunner::class)
class OtoscopeCameraTest {
    private val device = OtoscopeDevice()
    private val js = JsSide()
    private val module: OtoscopeCameraModule = js.module("OtoscopeCameraModule")
    private val angles: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    /**
     * Set from the listener callback and read on the test thread.
     */
    @Volatile private var lastFrame: Bitmap? = null

    @After
    fun stop() {
        js.call(module::stopMonitoring)
        device.close()
    }

    private fun connect() {
        assertEquals(true, js.call(module::startMonitoring).value)
        assertEquals(true, js.next("onConnectionChange")["connected"])
        UdpManager.register(listener())
    }

    private fun listener(onBattery: () -> Unit = {}) = object : DeviceListener {
        override fun connectStateChanged(isConnect: Boolean, deviceName: String?) {}
        override fun onButtonPressed() {}
        override fun receiveBatteryData(battery: Int) = onBattery()
        override fun receiveImageData(bitmap: Bitmap, angle: Int) {
            lastFrame = bitmap
            angles.add(angle)
        }
    }

    /**
     * The link counts as closed once no thread's stack holds a method named receiveLoop, so this
     * waits for the receiving thread to end.
     */
    private fun linkClosed() =
        await { Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.methodName == "receiveLoop" } } }

    private fun frameShown() {
        val seen = angles.size
        await { angles.size > seen }
    }

    private fun newView() = (js.host.viewManagers.getValue("OtoscopeCameraView") as OtoscopeCameraViewManager)
        .createViewInstance(ThemedReactContext(js.host.currentReactContext!!))

    /**
     * A real activity window with a 200 by 200 layout gives the view a size; await runs the main
     * looper until layout has happened.
     */
    private fun inWindow(view: OtoscopeCameraView) = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { it.setContentView(view, LayoutParams(200, 200)); await { view.width == 200 } }

    private fun render(view: OtoscopeCameraView) =
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    @Test
    fun monitoringConnectsOnceAndReportsTheDeviceStatus() {
        assertEquals(true, js.call(module::startMonitoring).value)
        val connection = js.next("onConnectionChange")
        assertEquals(listOf(true, "CPQ1"), listOf(connection["connected"], connection["deviceType"]))
        assertEquals(80, js.next("onBatteryUpdate")["battery"])
        assertEquals(true, js.call(module::startMonitoring).value)
        assertEquals(
            mapOf("connected" to true, "deviceType" to "CPQ1", "battery" to 80, "isMonitoring" to true),
            js.call(module::getCurrentDeviceStatus).value,
        )
    }

    @Test
    fun batteryIsReportedOnlyWhenItChanges() {
        connect()
        assertEquals(80, js.next("onBatteryUpdate")["battery"])
        device.battery = 55
        js.call(module::getBatteryData)
        assertEquals(55, js.next("onBatteryUpdate")["battery"])
        js.call(module::getBatteryData)
        // A second read of the same value 55 must send no event; the half-second sleep gives the
        // module time to send one if it were going to.
        Thread.sleep(500)
        assertFalse(js.events.any { it.first == "onBatteryUpdate" })
    }

    @Test
    fun previewShowsTurningFramesInEveryViewUntilStopped() {
        val views = listOf(newView(), newView())
        connect()
        js.call(module::startPreview)
        frameShown()
        frameShown()
        // The angle changes from frame to frame, so one more frame later both views, fed by the
        // same stream, must differ from the value taken here.
        val angle = views[0].getCurrentStatus()["angle"]
        frameShown()
        views.forEach { assertTrue(it.getCurrentStatus()["angle"] != angle) }

        js.call(module::stopPreview)
        // The first pause lets a frame already in flight arrive before the count is taken; after
        // that, no frame may come within 500 ms.
        Thread.sleep(300)
        val count = angles.size
        Thread.sleep(500)
        assertEquals(count, angles.size)
    }

    @Test
    fun capturePhotoSendsTheFrameCutRoundAndEnlarged() {
        connect()
        assertEquals("NO_FRAME", js.call(module::capturePhoto).code)
        js.call(module::startPreview)
        frameShown()
        assertEquals(true, js.call(module::capturePhoto).value)
        // capturePhoto resolves true, and the photo itself comes as an event: a 1440-pixel square
        // JPEG in Base64, with its angle as a Double.
        val photo = js.next("onPhotoCaptured")
        assertEquals(
            listOf("manual", true, 1440, 1440, false),
            listOf("trigger", "success", "imageWidth", "imageHeight", "isMirror").map { photo[it] },
        )
        assertTrue(photo["captureAngle"] is Double)
        val jpeg = Base64.decode(photo["imageBase64"] as String, Base64.DEFAULT)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        assertEquals(1440, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
    }

    @Test
    fun deviceButtonIsReportedAndCapturesAPhoto() {
        connect()
        js.call(module::startPreview)
        frameShown()
        device.pressButton()
        val photo = js.next("onPhotoCaptured")
        assertTrue(js.events.any { it.first == "onButtonPressed" })
        assertEquals(listOf("deviceButton", true), listOf(photo["trigger"], photo["success"]))
    }

    @Test
    fun scaleReachesTheViewsAndMirrorFlipsLaterFramesAndCaptures() {
        val view = newView()
        inWindow(view)
        connect()
        js.call(module::startPreview)
        frameShown()
        // Preview is stopped so the frame in the view stays the same between the two renders;
        // scale 2 alone must then change the pixels.
        js.call(module::stopPreview)
        Thread.sleep(300)
        val plain = render(view)
        js.call { module.setImageScale(2f, it) }
        assertFalse(plain.sameAs(render(view)))

        // Mirroring only affects frames that arrive after it is set, so preview restarts before
        // the view and a capture are checked.
        js.call { module.setMirrorMode(true, it) }
        js.call(module::startPreview)
        frameShown()
        assertEquals(true, view.getCurrentStatus()["mirror"])
        js.call(module::capturePhoto)
        assertEquals(true, js.next("onPhotoCaptured")["isMirror"])
    }

    @Test
    fun stopMonitoringResetsEverythingAndMonitoringStartsAgainUntilInvalidated() {
        val view = newView()
        connect()
        js.call(module::startPreview)
        frameShown()
        js.call(module::stopMonitoring)
        assertEquals(
            mapOf("connected" to false, "deviceType" to "Unknown", "battery" to 0, "isMonitoring" to false),
            js.call(module::getCurrentDeviceStatus).value,
        )
        assertEquals("NO_FRAME", js.call(module::capturePhoto).code)
        linkClosed()
        assertEquals(listOf(false, 0), listOf(view.getCurrentStatus()["connected"], view.getCurrentStatus()["battery"]))
        // Connecting again shows that stopMonitoring leaves the module able to start monitoring
        // anew.
        connect()
        // A reload invalidates the module, which lets the device link go as stopMonitoring does.
        module.invalidate()
        linkClosed()
    }

    @Test
    fun aListenerJoiningDuringAReportLeavesTheLinkWorking() {
        connect()
        // This listener registers another listener from inside its battery callback, so
        // UdpManager's listener list changes while a report is being delivered; battery reads,
        // preview and frames must keep working afterwards.
        UdpManager.register(listener { UdpManager.register(listener()) })
        js.call(module::getBatteryData)
        js.call(module::startPreview)
        frameShown()
    }

    @Test
    fun cameraViewShowsTheFrameInACircleWhileInAWindow() {
        val view = newView()
        val activity = inWindow(view)
        val halves = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED)
            Canvas(this).drawRect(50f, 0f, 100f, 100f, Paint().apply { color = Color.BLUE })
        }
        // halves is red on the left and blue on the right, so the colour of a pixel near the
        // centre tells which half was drawn there.
        fun pixel(angle: Int, mirror: Boolean, x: Int, y: Int) =
            render(view.apply { displayFrame(halves, angle, mirror) }).getPixel(x, y)
        // Left stays left, mirrored it shows the right half, turned by 90 the left half is at the bottom.
        assertEquals(
            listOf(Color.RED, Color.BLUE, Color.RED),
            listOf(pixel(0, false, 40, 100), pixel(0, true, 40, 100), pixel(90, false, 100, 160)),
        )
        connect()
        assertEquals(true, view.getCurrentStatus()["connected"])
        js.call(module::startPreview)
        frameShown()
        // The centre turns opaque once a frame has been drawn, while the corner at (2, 2) lies
        // outside the circle and must stay transparent.
        await { Color.alpha(render(view).getPixel(100, 100)) == 255 }
        val frame = render(view)
        assertEquals(0, Color.alpha(frame.getPixel(2, 2)))

        // Replacing the content detaches the view, and the view's angle then stays the same over
        // two frames; setRefreshConnection(true) below makes it follow the frames again.
        activity.setContentView(android.view.View(activity))
        val angle = view.getCurrentStatus()["angle"]
        frameShown()
        frameShown()
        assertEquals(angle, view.getCurrentStatus()["angle"])

        OtoscopeCameraViewManager().setRefreshConnection(view, true)
        frameShown()
        frameShown()
        assertTrue(angle != view.getCurrentStatus()["angle"])
    }

    // The rules the jobs rest on.

    @Test
    fun angleIsDecodedFromSignMagnitudeAndSmoothedAcrossZero() {
        connect()
        // The listener records one angle per frame in arrival order, so the list must hold exactly
        // these two frames' angles.
        device.sendFrame(device.picture, -100, -100, 0)
        frameShown()
        device.sendFrame(device.picture, 100, -100, 0)
        frameShown()
        assertEquals(listOf(135, 180), angles)
    }

    @Test
    fun framesAreBuiltFromEachDatagramsOwnBytesAndWrongCountOrTooLargeOnesDropped() {
        connect()
        // The first two frames, one with a wrong packet count and one with a picture over a
        // million bytes, must be dropped. The third, sent with payload 1000, must arrive whole, so
        // only its angle 90 is seen, and the sleep leaves time for a late one.
        device.sendFrame(device.picture, 0, 100, 0, packetCount = 99)
        device.sendFrame(ByteArray(1_100_000), 0, 100, 0)
        device.sendFrame(device.picture, -100, 0, 0, payload = 1000)
        frameShown()
        Thread.sleep(300)
        assertEquals(listOf(90), angles)
        assertTrue(BitmapFactory.decodeByteArray(device.picture, 0, device.picture.size).sameAs(lastFrame))
    }

    @Test
    fun connectionIsReportedLostAfterFiveStatusTicksWithoutAReply() {
        connect()
        device.close()
        val closed = System.currentTimeMillis()
        assertEquals(false, js.next("onConnectionChange")["connected"])
        // The lost-connection event must not come sooner than 4 seconds after the device closes.
        assertTrue(System.currentTimeMillis() - closed >= 4000)
    }

    @Test
    fun captureCutsTheCentreOfAnyTurnAndNeedsAtLeast480Pixels() {
        val tools = BitmapTools.getInstance()
        for (angle in listOf(0f, 45f)) {
            // Both an upright source and a 45-degree turn give a 1440 square; a source only 400
            // pixels high is under 480, so capture gives null.
            val result = tools.capture(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), angle, true)!!
            assertEquals(listOf(1440, 1440), listOf(result.width, result.height))
        }
        assertNull(tools.capture(Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888), 0f, false))
    }
}
