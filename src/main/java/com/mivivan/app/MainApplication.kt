/*
 * Sets up the app process for React Native: it gives the file provider authority used for sharing,
 * builds the React host lazily from the autolinked packages plus extra native packages, and at
 * startup initialises analytics before loading React Native.
 */
package com.mivivan.app

import android.app.Application
import cl.json.ShareApplication
import cn.reactnative.modules.update.UpdateContext
import com.mivivan.otoscopeCamera.OtoscopeCameraPackage
import com.mivivan.umeng.RNUMengAnalyticsModule
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import h2.c_2
import i2.b_2
import l2.d_2

class MainApplication : Application(), ReactApplication, ShareApplication {

  override fun getFileProviderAuthority(): String {
    return "${packageName}.provider"
  }

  /**
   * Built on first access rather than in onCreate, so the package list and bundle path are read
   * only when React Native first asks for the host.
   */
  override val reactHost: ReactHost by lazy {
    createReactHost(this)
  }

  private fun createReactHost(application: MainApplication): ReactHost {
    val context = application.applicationContext
    val packages = PackageList(application).packages
    // Autolinked packages come first, and the manually registered ones are appended to the same
    // mutable list.
    packages.add(b_2())
    packages.add(c_2())
    packages.add(d_2())
    packages.add(OtoscopeCameraPackage())
    // The bundle path is taken from UpdateContext rather than from the default packaged asset.
    return DefaultReactHost.getDefaultReactHost(
      context = context,
	  packageList = packages,
	  jsBundleFilePath = UpdateContext.getBundleUrl(application),
    )
  }

  override fun onCreate() {
    super.onCreate()

    // 初始化 UMeng SDK
    RNUMengAnalyticsModule.init(this, "YOUR_UMENG_APP_KEY", "umeng", false)
    // Analytics is initialised before React Native loads, so it is ready before any JavaScript can
    // call it.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
