/*
 * A React Native package that hands the host one RNExitAppModule built on the host's context; it
 * overrides no view managers.
 */
package h2

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.mivivan.exitApp.RNExitAppModule

class c_2 : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNExitAppModule(reactContext))
}
