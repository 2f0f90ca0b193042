/*
 * Carries a commit request's optional numeric settings and its success, fail and complete
 * callbacks, each taking a DothantechResult; every property defaults to null.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSObject

open class DothantechCommitOptions(
    open var success: ((res: DothantechResult) -> Unit)? = null,
    open var fail: ((res: DothantechResult) -> Unit)? = null,
    open var complete: ((res: DothantechResult) -> Unit)? = null,
    open var GAP_TYPE: Number? = null,
    open var PRINT_DARKNESS: Number? = null,
    open var PRINT_SPEED: Number? = null
) : UTSObject()
