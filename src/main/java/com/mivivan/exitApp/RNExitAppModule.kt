/*
 * Exposes a React Native module named RNExitApp whose exitApp method, callable from JavaScript,
 * ends the whole process at once with exit status zero.
 */
package com.mivivan.exitApp

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlin.system.exitProcess

class RNExitAppModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun exitApp() {
    exitProcess(0)
  }

  companion object {
    const val NAME = "RNExitApp"
  }
}
