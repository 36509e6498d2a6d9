/*
 * Stand-in for React Native's bridge classes that the native modules use. Each event a module emits
 * reaches, in order, the listener that the JS side (an example or a test) sets on the context; the
 * JS side hands a module an array of numbers as a ReadableArray and its results come back through
 * Promise and Callback, which it implements.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

open class ReactContext(base: Context) : ContextWrapper(base) {
    var jsEventListener: ((eventName: String, data: Any?) -> Unit)? = null

    /**
     * Only RCTDeviceEventEmitter works here: each event goes straight to jsEventListener and is
     * dropped when none is set. Any other interface makes cast throw, whereas React Native hands
     * out a proxy for a JS module.
     */
    fun <T> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(RCTDeviceEventEmitter { eventName, data -> jsEventListener?.invoke(eventName, data) })
}

class ReactApplicationContext(context: Context) : ReactContext(context)

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    override fun invalidate() {}
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, throwable: Throwable?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

fun interface Callback {
    fun invoke(vararg args: Any?)
}

class ReadableArray(private val values: List<Number>) {
    fun size(): Int = values.size
    fun getInt(index: Int): Int = values[index].toInt()
}

class WritableMap : LinkedHashMap<String, Any?>() {
    fun putBoolean(key: String, value: Boolean) { put(key, value) }
    fun putString(key: String, value: String?) { put(key, value) }
    fun putInt(key: String, value: Int) { put(key, value) }
    fun putLong(key: String, value: Long) { put(key, value) }
    fun putDouble(key: String, value: Double) { put(key, value) }
}

object Arguments {
    fun createMap(): WritableMap = WritableMap()
}
