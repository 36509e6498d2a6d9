/*
 * A React Native package that hands the host one RNCryptoManagerModule built on the host's
 * context; it overrides no view managers.
 */
package i2

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.mivivan.crypto.RNCryptoManagerModule

class b_2 : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNCryptoManagerModule(reactContext))
}
