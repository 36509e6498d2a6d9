/*
 * Test helpers that play the JavaScript side. JsSide starts the app's host and collects every
 * emitted event. JsPromise records how a call settled and on which thread. await polls a condition
 * while running the main looper. Events may arrive on any thread, so the list is synchronized, and
 * call blocks until the promise is resolved or rejected.
 */
package com.mivivan

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.mivivan.app.MainApplication
import java.util.Collections
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The JS side in tests: starts the app's host, calls its modules and takes their events in order. */
class JsSide {
    val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.apply { start() }
    val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

    init {
        // The listener can only be set after start, because the context exists only then; any
        // event emitted before this line is not recorded.
        host.currentReactContext!!.jsEventListener = { name, data -> events.add(name to data) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String) = host.nativeModules.getValue(name) as T

    /** Takes the first event named [name] and gives its data. */
    @Suppress("UNCHECKED_CAST")
    fun next(name: String): Map<String, Any?> {
        await { events.any { it.first == name } }
        synchronized(events) {
            // The matched event is removed, so a second next for the same name waits for a later
            // event, while events with other names stay queued.
            return events.removeAt(events.indexOfFirst { it.first == name }).second as Map<String, Any?>
        }
    }

    /** Calls [method] with a promise and waits until it settles. */
    fun call(method: (Promise) -> Unit) = JsPromise().also { method(it); await { it.settled } }
}

class JsPromise : Promise {
    @Volatile var settled = false
    var value: Any? = null
    var code: String? = null
    var thread: Thread? = null

    private fun settle(value: Any?, code: String?) {
        this.value = value
        this.code = code
        thread = Thread.currentThread()
        // settled is volatile and written last, so a thread that sees it true also sees value,
        // code and thread as set here.
        settled = true
    }

    override fun resolve(value: Any?) = settle(value, null)
    override fun reject(code: String, message: String?) = settle(message, code)
    override fun reject(code: String, throwable: Throwable?) = settle(throwable, code)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(message, code)
}

/** Waits for [condition], running what was posted to the main looper meanwhile, as Android would. */
fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
