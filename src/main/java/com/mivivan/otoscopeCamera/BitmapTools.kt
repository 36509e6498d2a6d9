/*
 * Turns a camera frame into a captured photo. capture runs the frame through a fixed chain of
 * steps: circular mask, rotation, fixed-size centre crop, then threefold enlargement. It
 * JPEG-encodes the result to Base64 and returns both forms with their size in a CaptureResult.
 * Each step builds its output from the previous step's bitmap and nothing is kept between calls,
 * so the one shared instance from getInstance holds no state. mirror is a separate public step
 * that flips a frame horizontally before it is passed to capture.
 */
package com.mivivan.otoscopeCamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Base64
import java.io.ByteArrayOutputStream

class BitmapTools private constructor() {
    
    companion object {
        /**
         * Volatile, together with the second null check inside synchronized, makes getInstance
         * build at most one instance even when threads race on the first call.
         */
        @Volatile
        private var instance: BitmapTools? = null

        fun getInstance(): BitmapTools {
            return instance ?: synchronized(this) {
                instance ?: BitmapTools().also { instance = it }
            }
        }
    }

    /**
     * width and height repeat the processed bitmap's size, and base64 is the JPEG text of that
     * same bitmap.
     */
    data class CaptureResult(
        val bitmap: Bitmap,
        val base64: String,
        val width: Int,
        val height: Int
    )

    /**
     * 将 Bitmap 转换为 Base64 字符串
     * @param bitmap 要转换的 Bitmap
     * @param quality JPEG 质量 (0-100)
     * @return Base64 编码的字符串
     */
    private fun toBase64(bitmap: Bitmap, quality: Int): String {
        /**
         * JPEG has no alpha channel, so the transparent area that toCircle leaves outside the
         * circle is not kept as transparency. Any failure is logged and yields an empty string,
         * and capture still returns a result carrying it.
         */
        return try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            Base64.encodeToString(byteArray, Base64.DEFAULT)
        } catch (e: Exception) {
            android.util.Log.e("BitmapTools", "Error converting bitmap to base64", e)
            ""
        }
    }

    private fun cropCenter(bitmap: Bitmap): Bitmap {
        // Takes a fixed 480 by 480 square from the middle; for a 680 by 680 input, startX and
        // startY are both 100. If either side is under 480, the square overruns the bitmap,
        // createBitmap throws, and capture returns null.
        val cropSize = 480
        val startX = (bitmap.width - cropSize) / 2
        val startY = (bitmap.height - cropSize) / 2

        return Bitmap.createBitmap(
            bitmap,
            startX,
            startY,
            cropSize,
            cropSize
        )
    }

    private fun cropSquare(bitmap: Bitmap): Bitmap {
        // Largest centred square: for a 640 by 480 frame, size is 480, startX is 80 and startY is
        // 0, so equal strips are cut from left and right.
        val size = minOf(bitmap.width, bitmap.height)
        val startX = (bitmap.width - size) / 2
        val startY = (bitmap.height - size) / 2

        return Bitmap.createBitmap(
            bitmap,
            startX,
            startY,
            size,
            size
        )
    }

    /**
     * 将矩形 Bitmap 裁剪为正方形后转换为圆形 Bitmap
     * @param inputBitmap 矩形 Bitmap 输入
     * @return 圆形 Bitmap，透明背景
     */
    private fun toCircle(inputBitmap: Bitmap): Bitmap {
        // 先裁剪为正方形
        val bitmap = cropSquare(inputBitmap)

        return try {
            val bitmapSize = bitmap.width // 已经是正方形
            val output = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(output)
            val paint = Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
            }

            // Source and destination are the same full square, so the bitmap is drawn 1:1. A 480
            // square gives radius 240, a circle centred at (240, 240) touching all four edges.
            val rect = android.graphics.Rect(0, 0, bitmapSize, bitmapSize)
            val radius = bitmapSize / 2f

            // 清除 canvas 背景为透明
            canvas.drawARGB(0, 0, 0, 0)

            // 设置画笔颜色用于创建圆形 mask
            paint.color = Color.WHITE
            canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

            // 绘制白色圆形作为 mask
            canvas.drawCircle(radius, radius, radius, paint)

            // 使用 SRC_IN 模式绘制原始 Bitmap，只保留 mask 中的部分
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

            // 绘制原始 Bitmap
            canvas.drawBitmap(bitmap, rect, rect, paint)

            output
        } catch (e: Exception) {
            android.util.Log.e("BitmapTools", "Error creating circle bitmap", e)
            bitmap // 返回正方形 Bitmap 作为 fallback
        }
    }

    /**
     * 对 bitmap 执行完整的处理流程：圆形裁剪 -> 旋转 -> 裁剪中心区域 -> 缩放
     * @param bitmap 输入的 bitmap
     * @param angle 旋转角度
     * @param mirror 是否镜像翻转
     * @return 处理后的 bitmap，输入为 null 时返回 null
     */
    private fun processCapture(bitmap: Bitmap?, angle: Float, mirror: Boolean): Bitmap? {
        if (bitmap == null) {
            return null
        }
        // Rotating before cropCenter lets the fixed crop cut away the corners that rotation adds,
        // since a rotated square's bounds grow; a 480 square turned 45 degrees becomes about 679
        // wide. The 480 crop is then enlarged to 1440 by 1440.
        return scale(cropCenter(rotate(toCircle(bitmap), angle, mirror)), 3.0f)
    }

    private fun rotate(bitmap: Bitmap, angle: Float, mirror: Boolean): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // The sign of the turn depends on mirror: angle 30 turns by +30 degrees when mirror is
        // true and by -30 otherwise. createBitmap sizes the output to the rotated bounds.
        val matrix = Matrix().apply {
            if (mirror) {
                postRotate(angle)
            } else {
                postRotate(-angle)
            }
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
    }

    private fun scale(bitmap: Bitmap?, scaleFactor: Float): Bitmap? {
        return bitmap?.let {
            val width = it.width
            val height = it.height
            val matrix = Matrix().apply {
                // filter is false, so pixels are enlarged without smoothing.
                preScale(scaleFactor, scaleFactor)
            }
            val scaledBitmap = Bitmap.createBitmap(
                it,
                0,
                0,
                width,
                height,
                matrix,
                false
            )
            return if (scaledBitmap == it) {
                bitmap
            } else {
                scaledBitmap
            }
        }
    }

    /**
     * 对传入的 bitmap 执行圆形裁剪 -> 旋转 -> 裁剪中心区域 -> 缩放处理流程，然后转换为 Base64
     * @param inputBitmap 要处理的 Bitmap
     * @param rotation 旋转角度
     * @param isMirrored 是否镜像翻转
     * @return CaptureResult 包含处理后的 bitmap、base64 和尺寸，处理失败返回 null
     */
    fun capture(inputBitmap: Bitmap?, rotation: Float, isMirrored: Boolean): CaptureResult? {
        // A null frame, or any exception from a processing step such as a too-small crop, gives
        // null instead of a result.
        if (inputBitmap == null) {
            return null
        }

        return try {
            // 执行 圆形裁剪 -> 旋转 -> 裁剪中心区域 -> 缩放 完整流程
            val processed = processCapture(inputBitmap, rotation, isMirrored)
            
            if (processed != null) {
                val base64 = toBase64(processed, 90)
                CaptureResult(
                    bitmap = processed,
                    base64 = base64,
                    width = processed.width,
                    height = processed.height
                )
            } else {
                null
            }
        } catch (e: Exception) {
            android.util.Log.e("BitmapTools", "Error capturing photo", e)
            null
        }
    }

    /**
     * 水平镜像翻转 Bitmap
     * @param inputBitmap 要翻转的 Bitmap
     * @return 水平镜像后的 Bitmap
     */
    fun mirror(inputBitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        // A -1 horizontal scale flips left to right; createBitmap moves the flipped bounds back to
        // the origin, so width and height stay the same.
        matrix.postScale(-1f, 1f)
        return Bitmap.createBitmap(
            inputBitmap,
            0,
            0,
            inputBitmap.width,
            inputBitmap.height,
            matrix,
            true
        )
    }
}
