/*
 * Drives RNCryptoManagerModule through JsSide as JavaScript would. It checks what the XOR,
 * AES-192-CBC and GBK calls return, the error codes they reject with, and that their promises
 * settle on the main thread.
 */
package com.mivivan.crypto

import android.os.Looper
import com.mivivan.JsSide
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RNCryptoManagerModuleTest {
    private val js = JsSide()
    private val crypto: RNCryptoManagerModule = js.module("RNCryptoManager")
    /**
     * Chinese characters, ASCII letters and an umlaut, so multi-byte UTF-8 must survive every
     * round trip.
     */
    private val text = "耳镜 Otoskop ü"
    /**
     * 24 characters give the 24 key bytes that AES-192 needs; the 16-character iv fills one AES
     * block.
     */
    private val key = "0123456789abcdef01234567"
    private val iv = "abcdef9876543210"

    @Test
    fun encodeXorsWithTheKeysMd5InBase64AndDecodeGivesTheTextBack() {
        val encoded = js.call { crypto.encode(text, "key", it) }.value as String
        // The pad is the key's MD5 as 32 lowercase hex characters; text byte i is xored with pad
        // character i mod 32, so byte 33 meets character 1.
        val pad = MessageDigest.getInstance("MD5").digest("key".toByteArray()).joinToString("") { "%02x".format(it) }
        val raw = Base64.getDecoder().decode(encoded)
        assertArrayEquals(text.toByteArray(), ByteArray(raw.size) { (raw[it].toInt() xor pad[it % 32].code).toByte() })
        assertEquals(text, js.call { crypto.decode(encoded, "key", it) }.value)
    }

    @Test
    fun encodeAndDecodeRejectAnEmptyKey() {
        assertEquals("ENCODE_ERROR", js.call { crypto.encode(text, "", it) }.code)
        assertEquals("DECODE_ERROR", js.call { crypto.decode("AAAA", "", it) }.code)
    }

    @Test
    fun aes192CbcGivesLowercaseHexThatDecryptsBackOnTheMainThread() {
        val encrypted = js.call { crypto.encryptAES192CBC(text, key, iv, it) }
        val hex = encrypted.value as String
        assertTrue(hex, hex.matches(Regex("([0-9a-f]{32})+")))
        val decrypted = js.call { crypto.decryptAES192CBC(hex, key, iv, it) }
        assertEquals(text, decrypted.value)
        assertEquals(Looper.getMainLooper().thread, encrypted.thread)
        assertEquals(Looper.getMainLooper().thread, decrypted.thread)
    }

    @Test
    fun aesRejectsAWrongKeyLengthAWrongKeyAndBrokenHex() {
        assertEquals("ENCRYPT_ERROR", js.call { crypto.encryptAES192CBC(text, "short key", iv, it) }.code)
        val hex = js.call { crypto.encryptAES192CBC(text, key, iv, it) }.value as String
        // The reversed key still has 24 bytes, so this rejection comes from the wrong key itself,
        // while dropping one hex digit leaves an odd-length string.
        assertEquals("DECRYPT_ERROR", js.call { crypto.decryptAES192CBC(hex, key.reversed(), iv, it) }.code)
        assertEquals("DECRYPT_ERROR", js.call { crypto.decryptAES192CBC(hex.drop(1), key, iv, it) }.code)
    }

    @Test
    fun string2GbkReadsLatin1TextAsTheGbkBytesItHolds() {
        // The text's GBK bytes, each read as one Latin-1 character, so string2GBK must turn the
        // characters back into bytes and decode them as GBK.
        val gbkAsLatin1 = String("中文".toByteArray(charset("GBK")), Charsets.ISO_8859_1)
        var result: Any? = null
        crypto.string2GBK(gbkAsLatin1) { result = it.single() }
        assertEquals("中文", result)
    }
}
