/*
 * Carries a text-drawing request from JS: the text, its box, and its font and alignment settings
 * as nullable Numbers and Booleans, plus success, fail and complete callbacks.
 * DothantechUnsupportedTest sets only the callbacks, text, x and y.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * JSONObject form of DothantechDrawTextOptions, holding callbacks as UTSCallback instead of typed
 * lambdas.
 */
open class DothantechDrawTextOptionsJSONObject : UTSJSONObject() {
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    open var text: String? = null
    open var x: Number? = null
    open var y: Number? = null
    open var width: Number? = null
    open var height: Number? = null
    open var fontHeight: Number? = null
    open var fontStyle: Number? = null
    open var autoReturn: Boolean? = null
    open var horizontalAlignment: Number? = null
    open var verticalAlignment: Number? = null
}
