package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * JSONObject form of DothantechDrawLineOptions, holding callbacks as UTSCallback instead of typed
 * lambdas.
 */
open class DothantechDrawLineOptionsJSONObject : UTSJSONObject() {
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    open var x1: Number? = null
    open var y1: Number? = null
    open var x2: Number? = null
    open var y2: Number? = null
    open var lineWidth: Number? = null
}
