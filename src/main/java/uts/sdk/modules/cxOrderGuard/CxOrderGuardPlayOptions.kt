/*
 * Playback options, a path and a repeat count, both null unless supplied.
 */
package uts.sdk.modules.cxOrderGuard

import io.dcloud.uts.UTSObject

open class CxOrderGuardPlayOptions (
    /**
     * 自定义音频路径
     */
    var audioPath: String? = null,
    /**
     * 播放次数
     */
    var repeatTimes: Number? = null
) : UTSObject()
