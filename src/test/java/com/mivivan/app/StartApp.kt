/*
 * Asserts nothing: it passes whenever creating the application and starting the host complete, and
 * it shows by name what the host built.
 */
package com.mivivan.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android does (Robolectric creates MainApplication from the manifest and runs
 * onCreate), then starts its React Native host and prints what the host built.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
        host.start()
        println("Native modules: ${host.nativeModules.keys.joinToString()}")
        println("View managers: ${host.viewManagers.keys.joinToString()}")
    }
}
