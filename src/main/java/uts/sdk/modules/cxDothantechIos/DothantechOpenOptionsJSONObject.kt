/*
 * Gives the JSON-object form of DothantechOpenOptions, typing its callbacks as UTSCallback.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DothantechOpenOptionsJSONObject : UTSJSONObject() {
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    open var name: String? = null
}
