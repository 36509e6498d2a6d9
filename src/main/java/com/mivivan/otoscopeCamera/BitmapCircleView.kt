/*
 * Each setter stores one field and posts an invalidate, so the next onDraw, which runs on the UI
 * thread, uses whichever bitmap, rotation, mirror flag and scale are set by then.
 */
package com.mivivan.otoscopeCamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Draws a bitmap centred and clipped to the largest circle that fits the view, flipped left-right
 * when mirrored, turned by the rotation and scaled. The setters may be called from any thread.
 */
open class BitmapCircleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    private var rotate = 0f
    private var mirror = false
    private var currentScale = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val circle = Path()

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        postInvalidate()
    }

    fun setRotate(degrees: Float) {
        rotate = degrees
        postInvalidate()
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
        postInvalidate()
    }

    fun setCurrentScale(scale: Float) {
        currentScale = scale
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = bitmap ?: return
        val radius = minOf(width, height) / 2f
        circle.reset()
        circle.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(circle)
        // Moving the origin to the centre first makes the rotation and the scale pivot there, and
        // drawing at minus half the bitmap's size centres the bitmap on that origin.
        canvas.translate(width / 2f, height / 2f)
        canvas.rotate(rotate)
        // At scale 1 the bitmap's short side spans the circle.
        val fit = 2 * radius / minOf(bitmap.width, bitmap.height) * currentScale
        canvas.scale(if (mirror) -fit else fit, fit)
        canvas.drawBitmap(bitmap, -bitmap.width / 2f, -bitmap.height / 2f, paint)
        canvas.restore()
    }
}
