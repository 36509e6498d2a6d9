/*
 * Checks two things: creating MainApplication under Robolectric has already initialised UMeng
 * before the host starts, and start registers every module and view manager by name.
 */
package com.mivivan.app

import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startInitialisesUMengAndBuildsEveryModuleAndViewManager() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertEquals("com.mivivan.app", app.packageName)
        assertTrue(UMConfigure.getInitStatus())

        app.reactHost.start()
        // The maps keep insertion order, so this list also fixes the order in which the packages
        // create their modules.
        assertEquals(
            listOf("RNCryptoManager", "RNExitApp", "RNPCMPlayer", "OtoscopeCameraModule"),
            app.reactHost.nativeModules.keys.toList(),
        )
        assertEquals(listOf("OtoscopeCameraView"), app.reactHost.viewManagers.keys.toList())
    }
}
