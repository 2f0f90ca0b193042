/*
 * Describes a video's user. id and name are required in JSON, while avatar, follow state,
 * ownership flag and vipLevel default to null.
 */
package uts.sdk.modules.cxShortVideoPlayer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CxShortVideoUser (
    @JsonNotNull
    open var id: String,

    @JsonNotNull
    open var name: String,

    open var avatar: String? = null,
    open var isFollowed: Boolean? = null,
    open var isOwn: Boolean? = null,
    open var vipLevel: Number? = null
) : UTSObject()
