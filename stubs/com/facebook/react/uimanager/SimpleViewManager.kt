/* Stand-in for React Native's view manager base and the themed context it makes views in. */
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactContext

abstract class SimpleViewManager<T : View> {
    abstract fun getName(): String
    abstract fun createViewInstance(reactContext: ThemedReactContext): T
}

/**
 * React Native's constructor also takes a ReactApplicationContext; this one wraps only a Context.
 */
class ThemedReactContext(base: Context) : ReactContext(base)
