/* Stand-in for React Native's DeviceEventManagerModule: its JS event emitter interface. */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    /**
     * Unlike React Native's, this interface does not extend JavaScriptModule.
     */
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
