/*
 * A React Native package that hands the host one RNPCMPlayerModule built on the host's context; it
 * overrides no view managers.
 */
package l2

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.mivivan.pcmPlayer.RNPCMPlayerModule

class d_2 : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNPCMPlayerModule(reactContext))
}
