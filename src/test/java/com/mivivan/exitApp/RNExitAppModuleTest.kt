/*
 * Runs exitApp in a child JVM, because exiting the test's own JVM would end the whole run. The
 * test then checks that the child exits with status 0 before it can print still running.
 */
package com.mivivan.exitApp

import android.content.ContextWrapper
import com.facebook.react.bridge.ReactApplicationContext
import h2.c_2
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class RNExitAppModuleTest {
    @Test
    fun exitAppEndsTheProcessAtOnceWithStatusZero() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child reuses this JVM's java binary and class path, so ExitingApp and the module
        // load there as they do here.
        val child = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ExitingApp::class.java.name)
            .redirectErrorStream(true).start()
        val output = child.inputStream.bufferedReader().readText()
        assertEquals(0, child.waitFor())
        assertEquals("exitApp\n", output)
    }
}

/** The child JVM: registers the module through its package, as the app does, and calls exitApp. */
object ExitingApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val module = c_2().createNativeModules(ReactApplicationContext(ContextWrapper(null))).single() as RNExitAppModule
        println("exitApp")
        module.exitApp()
        println("still running")
    }
}
