/*
 * Gives JavaScript a React Native native module with several string transforms: a keyed XOR scheme
 * wrapped in Base64, AES-CBC encryption with hex output and its inverse, and a charset
 * reinterpretation to GBK. The XOR pair takes its repeating key from the MD5 hex digest of the
 * caller's key, runs on the calling thread and settles a promise. The AES pair run on a shared
 * background coroutine scope and switch to the main dispatcher to settle the promise. Encryption
 * emits lowercase hex, which decryption parses back with the hex helper. Failures reject with a
 * code per method, or for GBK return the input unchanged.
 */
package com.mivivan.crypto

import android.util.Base64
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.nio.charset.Charset
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RNCryptoManagerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * The default dispatcher keeps cipher work off the calling thread, and this class never
     * cancels the scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * Reads two hex digits per byte, high nibble first, so "1f" gives (1 shl 4) + 15 = 31. The
     * input must have even length, because an odd length reads past the end and throws.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val len = hex.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(hex[i], 16) shl 4) + Character.digit(hex[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    /**
     * Returns the 32-character lowercase hex digest of the string's bytes in the platform default
     * charset. Null input, empty input or a digest failure gives an empty string.
     */
    private fun string2MD5(str: String?): String {
        if (str.isNullOrEmpty()) return ""
        try {
            val digest = MessageDigest.getInstance("MD5")
            val bytes = digest.digest(str.toByteArray())
            return bytes.joinToString("") { String.format("%02x", it) }
        } catch (e: Exception) {
            return ""
        }
    }

    @ReactMethod
    fun decode(str: String, key: String, promise: Promise) {
        try {
            val md5ed = string2MD5(key)  // 对key进行MD5
            val bytes = Base64.decode(str, Base64.NO_WRAP)
            val decodedBytes = ByteArray(bytes.size)
            // Each byte is XORed with the digest character at its index modulo 32, so byte 35 uses
            // digest character 3. An empty key gives an empty digest, so for non-empty input the
            // modulo throws and the call rejects with DECODE_ERROR.
            bytes.forEachIndexed { index, byte -> 
                decodedBytes[index] = (byte.toInt() xor md5ed[index % md5ed.length].code).toByte()
            }
            // Bytes are read back with the platform default charset, which matches the toByteArray
            // call in encode.
            promise.resolve(String(decodedBytes))
        } catch (e: Exception) {
            promise.reject("DECODE_ERROR", e)
        }
    }
    
    @ReactMethod
    fun encode(str: String, key: String, promise: Promise) {
        try {
            val md5ed = string2MD5(key)  // 对key进行MD5
            val strBytes = str.toByteArray()
            val encodedBytes = ByteArray(strBytes.size)
            // This is the same XOR as in decode, so decoding this output with the same key
            // restores the original bytes.
            strBytes.forEachIndexed { index, byte -> 
                encodedBytes[index] = (byte.toInt() xor md5ed[index % md5ed.length].code).toByte()
            }
            // NO_WRAP leaves out line breaks, so the result is a single line.
            val processedString = Base64.encodeToString(encodedBytes, Base64.NO_WRAP)
            promise.resolve(processedString)
        } catch (e: Exception) {
            promise.reject("ENCODE_ERROR", e)
        }
    }

    @ReactMethod
    fun encryptAES192CBC(data: String, key: String, iv: String, promise: Promise) {
        coroutineScope.launch {
            try {
                val data = data.toByteArray(Charsets.UTF_8)
                val key = key.toByteArray(Charsets.UTF_8)
                val iv = iv.toByteArray(Charsets.UTF_8)

                // Key and IV are the raw UTF-8 bytes with nothing derived from them. Cipher init
                // throws unless the key is 16, 24 or 32 bytes and the IV is 16 bytes, and that
                // failure is rejected as ENCRYPT_ERROR.
                val keySpec = SecretKeySpec(key, "AES")
                val ivSpec = IvParameterSpec(iv)
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)

                // PKCS5 padding rounds up to the next 16-byte block, so 5 input bytes give 16
                // ciphertext bytes and 32 hex characters.
                val encryptedBytes = cipher.doFinal(data)
                val hexString = encryptedBytes.joinToString("") { String.format("%02x", it) }

                // The promise is settled on the main dispatcher once the cipher work has finished
                // in the background.
                withContext(Dispatchers.Main) {
                    promise.resolve(hexString)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    promise.reject("ENCRYPT_ERROR", "Encryption failed: ${e.message}", e)
                }
            }
        }
    }

    @ReactMethod
    fun decryptAES192CBC(hexData: String, key: String, iv: String, promise: Promise) {
        coroutineScope.launch {
            try {
                // Expects the hex produced by encryptAES192CBC; odd-length input throws inside the
                // try and is rejected as DECRYPT_ERROR.
                val data = hexToBytes(hexData)
                val key = key.toByteArray(Charsets.UTF_8)
                val iv = iv.toByteArray(Charsets.UTF_8)

                val keySpec = SecretKeySpec(key, "AES")
                val ivSpec = IvParameterSpec(iv)
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

                // A wrong key or IV usually fails here as a padding error, and data that is not a
                // multiple of 16 bytes also throws.
                val decryptedBytes = cipher.doFinal(data)
                val decryptedString = String(decryptedBytes, Charsets.UTF_8)

                withContext(Dispatchers.Main) {
                    promise.resolve(decryptedString)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    promise.reject("DECRYPT_ERROR", "Decryption failed: ${e.message}", e)
                }
            }
        }
    }

    @ReactMethod
    fun string2GBK(str: String, callback: Callback) {
        try {
            // 将输入字符串转换为GBK编码的字符串
            val gbkString = String(str.toByteArray(Charsets.ISO_8859_1), Charset.forName("GBK"))
            callback.invoke(gbkString)
        } catch (e: Exception) {
            // On any failure the callback gets the input unchanged, so JavaScript always receives
            // a string.
            callback.invoke(str)
        }
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    companion object {
        /**
         * JavaScript reaches the module under this name through NativeModules.
         */
        const val MODULE_NAME = "RNCryptoManager"
    }
}
