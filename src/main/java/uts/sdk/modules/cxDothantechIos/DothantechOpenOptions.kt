/*
 * Pairs an optional name with success, fail and complete callbacks, all null unless given.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSObject

open class DothantechOpenOptions(
    open var success: ((res: DothantechResult) -> Unit)? = null,
    open var fail: ((res: DothantechResult) -> Unit)? = null,
    open var complete: ((res: DothantechResult) -> Unit)? = null,
    open var name: String? = null
) : UTSObject()
