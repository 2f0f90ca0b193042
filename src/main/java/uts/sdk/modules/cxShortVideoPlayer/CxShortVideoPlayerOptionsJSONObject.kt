/*
 * Mirrors the player options as a UTSJSONObject. items is lateinit, so reading it before it is
 * assigned throws.
 */
package uts.sdk.modules.cxShortVideoPlayer

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class CxShortVideoPlayerOptionsJSONObject : UTSJSONObject() {
    open lateinit var items: UTSArray<CxShortVideoItem>

    open var initialIndex: Number? = null
    open var muted: Boolean? = null
    open var loop: Boolean? = null
    open var source: String? = null
}
