/*
 * Gives the JSON-object form of DothantechJobOptions, typing its three callbacks as UTSCallback
 * instead of Kotlin functions.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DothantechJobOptionsJSONObject : UTSJSONObject() {
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    open var width: Number? = null
    open var height: Number? = null
    open var orientation: Number? = null
}
