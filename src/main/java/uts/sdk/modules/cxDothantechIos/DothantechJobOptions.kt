/*
 * Holds a job's width, height and orientation plus three result callbacks; all properties default
 * to null.
 */
package uts.sdk.modules.cxDothantechIos

import io.dcloud.uts.UTSObject

open class DothantechJobOptions(
    open var success: ((res: DothantechResult) -> Unit)? = null,
    open var fail: ((res: DothantechResult) -> Unit)? = null,
    open var complete: ((res: DothantechResult) -> Unit)? = null,
    open var width: Number? = null,
    open var height: Number? = null,
    open var orientation: Number? = null
) : UTSObject()
