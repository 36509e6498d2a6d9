/*
 * Stand-in for react-native-update's UpdateContext (its Android code loads a native library): the
 * path of a downloaded bundle when the app's files hold one, else null, so the host uses the bundle
 * in assets.
 */
package cn.reactnative.modules.update

import android.content.Context
import java.io.File

object UpdateContext {
    fun getBundleUrl(context: Context): String? =
        File(context.filesDir, "index.android.bundle").takeIf { it.exists() }?.absolutePath
}
