/* Stand-in for React Native's DefaultReactHost: builds the stand-in ReactHost. */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
    /**
     * React Native's version takes further options, such as the main module path, that this one
     * lacks.
     */
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>, jsBundleFilePath: String?): ReactHost =
        ReactHost(context, packageList, jsBundleFilePath)
}
