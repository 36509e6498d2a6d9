/*
 * Registers one OtoscopeCameraModule, built on the host's application context, and one
 * OtoscopeCameraViewManager, which takes no context, with React Native.
 */
package com.mivivan.otoscopeCamera

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager

class OtoscopeCameraPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(OtoscopeCameraModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<SimpleViewManager<*>> =
        listOf(OtoscopeCameraViewManager())
}
