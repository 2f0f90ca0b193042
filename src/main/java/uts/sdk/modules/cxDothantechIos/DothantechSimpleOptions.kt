/*
 * Holds only the three result callbacks, each optional and taking a DothantechResult.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSObject

open class DothantechSimpleOptions(
    open var success: ((res: DothantechResult) -> Unit)? = null,
    open var fail: ((res: DothantechResult) -> Unit)? = null,
    open var complete: ((res: DothantechResult) -> Unit)? = null
) : UTSObject()
