/*
 * Gives the JSON-object form of DothantechSimpleOptions, holding three optional UTSCallback
 * fields.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DothantechSimpleOptionsJSONObject : UTSJSONObject() {
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
