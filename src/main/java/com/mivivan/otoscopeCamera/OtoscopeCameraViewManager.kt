/*
 * Registers OtoscopeCameraView with React Native under that name and builds one view per instance.
 * The refreshConnection prop lets JS ask a view to reconnect to the module.
 */
package com.mivivan.otoscopeCamera

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class OtoscopeCameraViewManager : SimpleViewManager<OtoscopeCameraView>() {
    
    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactProp(name = "refreshConnection")
    fun setRefreshConnection(view: OtoscopeCameraView, refresh: Boolean) {
        // Only true triggers a refresh; false is ignored.
        if (refresh) {
            view.refreshModuleConnection()
        }
    }

    override fun createViewInstance(reactContext: ThemedReactContext): OtoscopeCameraView {
        return OtoscopeCameraView(reactContext)
    }

    companion object {
        const val REACT_CLASS = "OtoscopeCameraView"
    }
}
