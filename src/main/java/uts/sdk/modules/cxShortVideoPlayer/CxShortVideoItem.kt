/*
 * Holds one short-video entry as a UTSObject. id, postId, videoIndex, url and the nested user are
 * marked @JsonNotNull. Poster, size, orientation, text, location, time, like and comment fields
 * are optional and default to null.
 */
package uts.sdk.modules.cxShortVideoPlayer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CxShortVideoItem (
    @JsonNotNull
    open var id: String,

    @JsonNotNull
    open var postId: String,

    @JsonNotNull
    open var videoIndex: Number,

    @JsonNotNull
    open var url: String,

    open var poster: String? = null,
    open var width: Number? = null,
    open var height: Number? = null,
    open var isPortrait: Boolean? = null,
    open var content: String? = null,
    open var location: String? = null,
    open var time: String? = null,
    open var liked: Boolean? = null,
    open var likeCount: Number? = null,
    open var commentCount: Number? = null,

    @JsonNotNull
    open var user: CxShortVideoUser
) : UTSObject()
