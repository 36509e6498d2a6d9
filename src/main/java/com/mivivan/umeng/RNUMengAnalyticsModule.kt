/*
 * Sets up UMeng through the companion's init: logging is set first, then preInit and init run with
 * the same app key and channel, for a phone.
 */
package com.mivivan.umeng

import android.content.Context
import com.umeng.commonsdk.UMConfigure

class RNUMengAnalyticsModule {
    companion object {
        fun init(context: Context, appKey: String, channel: String, logEnabled: Boolean) {
            UMConfigure.setLogEnabled(logEnabled)
            UMConfigure.preInit(context, appKey, channel)
            UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "")
        }
    }
}
