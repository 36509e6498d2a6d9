/*
 * Plays PCM through RNPCMPlayerModule under Robolectric and reads back what reaches AudioTrack. A
 * ShadowAudioTrack listener collects every written chunk and the tracks they went to, so the tests
 * can compare bytes, byte order and how many tracks were made.
 */
package com.mivivan.pcmPlayer

import android.media.AudioFormat
import android.media.AudioTrack
import com.facebook.react.bridge.ReadableArray
import com.mivivan.JsSide
import com.mivivan.await
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class RNPCMPlayerModuleTest {
    private val js = JsSide()
    private val player: RNPCMPlayerModule = js.module("RNPCMPlayer")
    private val written = ByteArrayOutputStream()
    private val tracks = mutableSetOf<AudioTrack>()
    /**
     * 600 bytes make 300 whole 16-bit samples, and neighbouring bytes differ, so any reordering
     * shows.
     */
    private val samples = ByteArray(600) { (it * 7).toByte() }

    init {
        // The listener runs on whatever thread writes to the track, so written and tracks are only
        // touched under written's lock.
        ShadowAudioTrack.addAudioDataListener { track, data, _ ->
            synchronized(written) {
                tracks.add(track)
                written.write(data)
            }
        }
    }

    /**
     * Each byte goes in as a number from 0 to 255, the way JavaScript sends an array of bytes.
     */
    private fun enqueue(bytes: ByteArray) = player.enqueue(ReadableArray(bytes.map { it.toInt() and 0xFF }))

    private fun written() = synchronized(written) { written.toByteArray() }

    private fun awaitWritten(bytes: ByteArray) {
        await { written().size >= bytes.size }
        assertArrayEquals(bytes, written())
    }

    @Test
    fun startPlaysA16BitMonoTrackThatGetsTheEnqueuedBytesInOrder() {
        js.call { player.start(16000, it) }
        val long = ByteArray(5000) { (it / 3).toByte() }
        enqueue(samples)
        enqueue(samples.reversedArray())
        enqueue(long)
        awaitWritten(samples + samples.reversedArray() + long)
        val track = tracks.single()
        assertEquals(
            listOf(AudioTrack.PLAYSTATE_PLAYING, 16000, 1, AudioFormat.ENCODING_PCM_16BIT),
            listOf(track.playState, track.sampleRate, track.channelCount, track.audioFormat),
        )
    }

    @Test
    fun onlyWholeSamplesOfAStartedPlayerAreWrittenAndASecondStartKeepsTheTrack() {
        // Bytes enqueued before start, an empty chunk and a 601-byte chunk must all be dropped.
        // The second start, at 8000, must keep the 16000 track, so only the last samples arrive.
        enqueue(samples)
        js.call { player.start(16000, it) }
        enqueue(ByteArray(0))
        enqueue(ByteArray(601))
        js.call { player.start(8000, it) }
        enqueue(samples)
        awaitWritten(samples)
        assertEquals(16000, tracks.single().sampleRate)
    }

    @Test
    fun pauseHoldsTheBytesUntilResume() {
        // Before start, both pause and resume reject, each with its own code.
        assertEquals("ERR_PAUSE", js.call(player::pause).code)
        assertEquals("ERR_RESUME", js.call(player::resume).code)
        js.call { player.start(16000, it) }
        js.call(player::pause)
        // A chunk taken from the queue as the pause lands is dropped, so the bytes come a moment later.
        Thread.sleep(100)
        enqueue(samples)
        Thread.sleep(300)
        assertEquals(0, written().size)
        js.call(player::resume)
        awaitWritten(samples)
    }

    @Test
    fun stopReleasesTheTrackAndStartPlaysAgain() {
        js.call { player.start(16000, it) }
        enqueue(samples)
        awaitWritten(samples)
        val first = tracks.single()
        // Paused, the old playback loop is asleep as stop and start land.
        js.call(player::pause)
        js.call(player::stop)
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.state)
        js.call { player.start(16000, it) }
        // The five spaced chunks plus the chunk written before stop give six copies, and the count
        // of two tracks shows that start made a new one.
        repeat(5) { enqueue(samples); Thread.sleep(20) }
        awaitWritten(List(6) { samples }.reduce(ByteArray::plus))
        assertEquals(2, tracks.size)
    }
}
