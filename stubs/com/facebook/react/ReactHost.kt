/*
 * Stand-in for React Native's host, whose runtime is Android-native and can't load in a JVM. It
 * does the host's part and no more: start() creates a ReactApplicationContext over the app, builds
 * every package's native modules and view managers and hands them out by name. PackageList and
 * ReactNativeApplicationEntryPoint stand in for the two classes React Native's build generates.
 */
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager

interface ReactApplication {
    val reactHost: ReactHost
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(reactContext: ReactApplicationContext): List<SimpleViewManager<*>> = emptyList()
}

class ReactHost(
    private val context: Context,
    private val packages: List<ReactPackage>,
    val jsBundleFilePath: String?,
) {
    var currentReactContext: ReactApplicationContext? = null
        private set
    val nativeModules = linkedMapOf<String, NativeModule>()
    val viewManagers = linkedMapOf<String, SimpleViewManager<*>>()

    /**
     * Builds the context and every package's modules synchronously, once, and a later call returns
     * at once; React Native's ReactHost.start instead starts the host asynchronously and returns a
     * task.
     */
    fun start() {
        if (currentReactContext != null) return
        val reactContext = ReactApplicationContext(context)
        packages.forEach { reactPackage ->
            reactPackage.createNativeModules(reactContext).forEach { nativeModules[it.getName()] = it }
            reactPackage.createViewManagers(reactContext).forEach { viewManagers[it.getName()] = it }
        }
        currentReactContext = reactContext
    }
}

/** Autolinked packages: none is linked in this build. */
class PackageList(application: Application) {
    val packages = ArrayList<ReactPackage>()
}

object ReactNativeApplicationEntryPoint {
    /** On a phone this loads React Native's native libraries; there are none here. */
    fun loadReactNative(context: Context) {}
}
