/*
 * Streams 16-bit mono PCM from JavaScript to an AudioTrack. enqueue passes each byte array to one
 * background executor, which appends it to a shared accumulator under bufferLock. Once enough
 * bytes or time has built up, the executor cuts them into chunks of at most maxBufferSize bytes
 * and puts those chunks in a bounded queue. A playback thread started by start polls that queue
 * and writes each chunk to the track. The volatile playing and paused flags steer that thread;
 * enqueue keeps data only after start succeeds, and stop clears both the accumulator and the
 * queue.
 */
package com.mivivan.pcmPlayer

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.math.min

class RNPCMPlayerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val NAME = "RNPCMPlayer"
        private const val CHANNEL_COUNT = 1
        private const val BYTES_PER_SAMPLE = 2
    }

    /**
     * Non-null from a successful start until stop or invalidate; enqueue, pause and resume test it
     * to tell whether the player is running.
     */
    private var track: AudioTrack? = null

    // 使用ArrayBlockingQueue，但限制队列大小以避免内存问题
    private val queue = ArrayBlockingQueue<ByteArray>(64)

    // 使用单个专用线程在后台处理数据
    private val processingExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "PCMPlayer-Processing").apply {
            isDaemon = true
        }
    }

    // 优化的缓冲管理
    private val bufferLock = ReentrantLock()
    /**
     * Guarded by bufferLock because the executor task and the threads that call start and stop all
     * change it.
     */
    private val accumulatedBytes = mutableListOf<Byte>()
    /**
     * Time of the last chunk cut; together with flushInterval it pushes small leftovers out after
     * 10 ms.
     */
    private var lastFlushTime = 0L

    // 设置最小缓冲区大小和刷新间隔
    private val minBufferSize = 512  // 最小缓冲区字节数
    private val maxBufferSize = 2048 // 最大缓冲区字节数
    private val flushInterval = 10L  // 最大刷新间隔(ms)

    // 控制音频播放状态
    @Volatile
    private var playing = false

    @Volatile
    private var paused = false

    private var playThread: Thread? = null

    override fun getName(): String = NAME

    /**
     * Clearing playing lets the playback loop exit at its next check; shutdown lets queued
     * executor tasks finish but accepts no new ones.
     */
    override fun invalidate() {
        super.invalidate()
        playing = false
        track?.release()
        track = null
        processingExecutor.shutdown()
    }

    // 优化的数据接收，减少线程切换
    @ReactMethod
    fun enqueue(data: ReadableArray) {
        // 快速路径检查
        if (!playing || track == null) return

        try {
            // 验证数据
            val size = data.size()
            // An odd length is rejected whole because each sample is two bytes, so 1023 entries
            // are dropped and 1024 are accepted.
            if (size == 0 || size % BYTES_PER_SAMPLE != 0) return

            // 直接在专用线程中处理，避免主线程和音频线程竞争
            processingExecutor.execute {
                // Each int keeps only its low 8 bits, so 255 and -1 both become the byte 0xFF and
                // 300 becomes 44.
                try {
                    // 转换数据为字节数组
                    val bytes = ByteArray(size) { i -> data.getInt(i).toByte() }

                    // 添加到累积缓冲区
                    var shouldFlush = false
                    bufferLock.withLock {
                        // Because && binds tighter than ||, a flush starts when 512 or more bytes
                        // are held, or when 10 ms have passed since the last cut and anything is
                        // held; 3000 held bytes then leave as a 2048-byte chunk followed by a
                        // 952-byte chunk.
                        accumulatedBytes.addAll(bytes.toList())

                        // 检查是否需要刷新到队列
                        shouldFlush = accumulatedBytes.size >= minBufferSize ||
                                System.currentTimeMillis() - lastFlushTime >= flushInterval &&
                                accumulatedBytes.isNotEmpty()
                    }

                    // 如果需要，刷新缓冲区到队列
                    if (shouldFlush) {
                        // All of it goes, in chunks of at most maxBufferSize.
                        while (bufferLock.withLock { accumulatedBytes.isNotEmpty() }) flushBuffer()
                    }
                } catch (e: Exception) {
                    // 减少错误处理开销
                }
            }
        } catch (e: Exception) {
        }
    }

    // 高效的缓冲区刷新
    private fun flushBuffer() {
        // Takes at most one chunk from the front of the accumulator and queues it, so callers loop
        // to drain more.
        val chunk: ByteArray?

        bufferLock.withLock {
            if (accumulatedBytes.isEmpty()) {
                chunk = null
            } else {
                // 取出数据，不超过最大缓冲区大小
                val size = min(accumulatedBytes.size, maxBufferSize)
                // 确保是偶数字节
                val evenSize = (size / BYTES_PER_SAMPLE) * BYTES_PER_SAMPLE

                // A single leftover byte gives evenSize 0 and no chunk, since 1 / 2 * 2 is 0.
                if (evenSize <= 0) {
                    chunk = null
                } else {
                    // The range is copied before it is cleared, because subList is a view backed
                    // by the accumulator and clearing it removes those bytes from the list.
                    chunk = accumulatedBytes.subList(0, evenSize).toByteArray()
                    accumulatedBytes.subList(0, evenSize).clear()
                    lastFlushTime = System.currentTimeMillis()
                }
            }
        }

        // 将数据放入队列，避免阻塞
        chunk?.let {
            // When 64 chunks are already waiting, the oldest one is dropped so the newest audio is
            // kept.
            if (!queue.offer(it)) {
                // 队列已满，丢弃最旧的数据
                queue.poll()
                queue.offer(it)
            }
        }
    }

    @ReactMethod
    fun start(sampleRate: Int, promise: Promise) {
        try {
            // A second start while a track exists resolves at once and keeps the first sample
            // rate.
            if (track != null) {
                promise.resolve(null)
                return
            }

            // 创建优化的AudioTrack
            val format = AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()

            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()

            // The platform's smallest stream buffer for this rate, mono and 16-bit, used as the
            // track buffer to keep latency low.
            val minBufferSz = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )

            // 使用最小缓冲区大小以降低延迟
            track = AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(format)
                .setBufferSizeInBytes(minBufferSz)  // 使用最小缓冲区大小
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

            track!!.play()
            // The previous playback loop ends first, so it can't take this session's bytes.
            playThread?.join()
            playing = true
            // paused is cleared so that a start following a pause plays at once.
            paused = false

            // 重置累积缓冲区
            bufferLock.withLock {
                accumulatedBytes.clear()
                lastFlushTime = System.currentTimeMillis()
            }

            // 启动后台线程来播放音频
            playThread = thread(isDaemon = true) {
                val tr = track!!

                while (playing) {
                    // While paused, the thread sleeps in 50 ms steps, so resume or stop takes
                    // effect within about 50 ms.
                    while (paused && playing) {
                        Thread.sleep(50)
                    }
                    if (!playing) break

                    try {
                        // 使用带超时的poll
                        val bytes = queue.poll(5, TimeUnit.MILLISECONDS)
                        if (bytes == null) continue

                        // 使用阻塞写入
                        var offset = 0
                        // A write may take fewer bytes than asked, so offset advances until the
                        // chunk is done; a non-positive result, a stop or a pause ends this loop,
                        // and the rest of that chunk is not written.
                        while (offset < bytes.size && playing && !paused) {
                            val written = tr.write(
                                bytes,
                                offset,
                                bytes.size - offset,
                                AudioTrack.WRITE_BLOCKING
                            )

                            if (written <= 0) break
                            offset += written
                        }
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }

            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERR_START", e)
        }
    }

    @ReactMethod
    fun pause(promise: Promise) {
        try {
            if (track == null) {
                promise.reject("ERR_PAUSE", "Player not started")
                return
            }

            // paused is set before the track pauses so the loop stops taking new chunks; queued
            // and accumulated bytes are kept for resume.
            paused = true
            track?.pause()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERR_PAUSE", e)
        }
    }

    @ReactMethod
    fun resume(promise: Promise) {
        try {
            if (track == null) {
                promise.reject("ERR_RESUME", "Player not started")
                return
            }

            paused = false
            track?.play()

            // 恢复时立即刷新缓冲区
            processingExecutor.execute {
                bufferLock.withLock {
                    if (accumulatedBytes.isNotEmpty()) {
                        lastFlushTime = System.currentTimeMillis()
                    }
                }
                flushBuffer()
            }

            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERR_RESUME", e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            // Resolves even when the player never started, and does not wait for the playback
            // thread; the next start joins that thread instead.
            playing = false
            paused = false

            // 清空累积缓冲区
            bufferLock.withLock {
                accumulatedBytes.clear()
                lastFlushTime = System.currentTimeMillis()
            }

            track?.stop()
            track?.release()
            track = null
            queue.clear()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERR_STOP", e)
        }
    }

}
