/*
 * Holds the same fields as DothantechCommitOptions in JSON-object form, with callbacks typed as
 * UTSCallback rather than Kotlin functions.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DothantechCommitOptionsJSONObject : UTSJSONObject() {
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    open var GAP_TYPE: Number? = null
    open var PRINT_DARKNESS: Number? = null
    open var PRINT_SPEED: Number? = null
}
