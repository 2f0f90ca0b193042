/*
 * Describes a line from point (x1, y1) to point (x2, y2) with a lineWidth.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSObject

/**
 * Every property is nullable and defaults to null, so callers set only what they need.
 */
open class DothantechDrawLineOptions(
    open var success: ((res: DothantechResult) -> Unit)? = null,
    open var fail: ((res: DothantechResult) -> Unit)? = null,
    open var complete: ((res: DothantechResult) -> Unit)? = null,
    open var x1: Number? = null,
    open var y1: Number? = null,
    open var x2: Number? = null,
    open var y2: Number? = null,
    open var lineWidth: Number? = null
) : UTSObject()
