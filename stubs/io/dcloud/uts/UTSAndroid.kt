// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: only what the modules call.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

/**
 * Hands the plug-ins the app context and the page's activity that the host (the example or a
 * test) sets; null until then.
 */
object UTSAndroid {
    @JvmField var appContext: Context? = null
    @JvmField var uniActivity: Activity? = null

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity
}
