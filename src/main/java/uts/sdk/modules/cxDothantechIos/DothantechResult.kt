/*
 * Reports an outcome to the option callbacks.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * statusCode is required and marked JsonNotNull, while resultInfo may hold anything or null.
 */
open class DothantechResult(
    @JsonNotNull
    open var statusCode: Number,
    open var resultInfo: Any? = null
) : UTSObject()
