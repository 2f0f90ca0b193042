/*
 * Holds the typed player options: a required item list plus an optional start index, mute, loop
 * and source, all null by default.
 */
package uts.sdk.modules.cxShortVideoPlayer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class CxShortVideoPlayerOptions (
    @JsonNotNull
    open var items: UTSArray<CxShortVideoItem>,

    open var initialIndex: Number? = null,
    open var muted: Boolean? = null,
    open var loop: Boolean? = null,
    open var source: String? = null
) : UTSObject()
