/*
 * Start options for the guard, passed as constructor parameters. Every field defaults to null, so
 * an omitted option stays null here; the heartbeat interval is in seconds.
 */
package uts.sdk.modules.cxOrderGuard

import io.dcloud.uts.UTSObject

open class CxOrderGuardOptions (
    /**
     * 前台服务通知标题
     */
    var notificationTitle: String? = null,
    /**
     * 前台服务通知内容
     */
    var notificationContent: String? = null,
    /**
     * 自定义音频路径
     */
    var audioPath: String? = null,
    /**
     * 默认播放次数
     */
    var repeatTimes: Number? = null,
    /**
     * 保活心跳间隔，单位秒
     */
    var heartbeatIntervalSeconds: Number? = null,
    /**
     * 是否启用唤醒锁
     */
    var enableWakeLock: Boolean? = null
) : UTSObject()
