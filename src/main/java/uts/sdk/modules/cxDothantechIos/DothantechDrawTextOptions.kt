/*
 * Carries text with its placement box (x, y, width, height), font settings, alignment and an
 * autoReturn flag, plus callbacks receiving a DothantechResult.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSObject

/**
 * All thirteen properties default to null, so an empty constructor call yields an object with
 * nothing set.
 */
open class DothantechDrawTextOptions(
    open var success: ((res: DothantechResult) -> Unit)? = null,
    open var fail: ((res: DothantechResult) -> Unit)? = null,
    open var complete: ((res: DothantechResult) -> Unit)? = null,
    open var text: String? = null,
    open var x: Number? = null,
    open var y: Number? = null,
    open var width: Number? = null,
    open var height: Number? = null,
    open var fontHeight: Number? = null,
    open var fontStyle: Number? = null,
    open var autoReturn: Boolean? = null,
    open var horizontalAlignment: Number? = null,
    open var verticalAlignment: Number? = null
) : UTSObject()
