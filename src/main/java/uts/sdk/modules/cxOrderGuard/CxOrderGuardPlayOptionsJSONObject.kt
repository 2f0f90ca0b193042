/*
 * UTSJSONObject form of the playback options; both properties start null and are set after
 * construction.
 */
package uts.sdk.modules.cxOrderGuard

import io.dcloud.uts.UTSJSONObject

open class CxOrderGuardPlayOptionsJSONObject : UTSJSONObject() {
    /**
     * 自定义音频路径
     */
    var audioPath: String? = null

    /**
     * 播放次数
     */
    var repeatTimes: Number? = null
}
