/*
 * Runs the order guard, short video player and label printer plug-ins end to end on Robolectric
 * and prints what each call returns or shows. Each call that starts a service or a screen only
 * queues an intent on a shadow, so the host takes that intent and builds the component itself. The
 * order matters: the guard is started before its sound is played and stopped, and the player is
 * opened before it is closed. The helpers register fake media, walk views for shown text and
 * format printer results.
 */
package example

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.cxDothantechIos.DothantechResult
import uts.sdk.modules.cxDothantechIos.DothantechSimpleOptionsJSONObject
import uts.sdk.modules.cxDothantechIos.dothantechInitByJs
import uts.sdk.modules.cxOrderGuard.CxOrderGuardOptionsJSONObject
import uts.sdk.modules.cxOrderGuard.CxOrderGuardPlayOptionsJSONObject
import uts.sdk.modules.cxOrderGuard.CxOrderGuardService
import uts.sdk.modules.cxOrderGuard.isOrderGuardRunningByJs
import uts.sdk.modules.cxOrderGuard.playOrderGuardAudioByJs
import uts.sdk.modules.cxOrderGuard.startOrderGuardByJs
import uts.sdk.modules.cxOrderGuard.stopOrderGuardAudioByJs
import uts.sdk.modules.cxOrderGuard.stopOrderGuardByJs
import uts.sdk.modules.cxShortVideoPlayer.CxShortVideoItem
import uts.sdk.modules.cxShortVideoPlayer.CxShortVideoPlayerActivity
import uts.sdk.modules.cxShortVideoPlayer.CxShortVideoPlayerOptionsJSONObject
import uts.sdk.modules.cxShortVideoPlayer.CxShortVideoUser
import uts.sdk.modules.cxShortVideoPlayer.closeShortVideoPlayerByJs
import uts.sdk.modules.cxShortVideoPlayer.openShortVideoPlayerByJs

/**
 * The start: plays the uni-app host's part under Robolectric. It sets the runtime's app context and
 * page activity, calls the plug-ins' ...ByJs functions as a page's script would, and brings up the
 * service and activity that they start, as Android would. One printed line a call.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // setup() takes the activity through create, start and resume, so it acts as a live page
        // whose shadow records the screen the player opens.
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.appContext = app
        UTSAndroid.uniActivity = page

        // Order guard
        val started = startOrderGuardByJs(CxOrderGuardOptionsJSONObject().apply {
            notificationTitle = "门店接单守护中"
            audioPath = "/static/order.mp3"
            repeatTimes = 2
        })
        // Robolectric does not run a started service by itself. The intent the start queued is
        // taken from the application's shadow, and the service is created and given onStartCommand
        // with start id 1.
        val guard = Robolectric.buildService(CxOrderGuardService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The title comes from the extras of the notification the service last passed to
        // startForeground.
        val title = shadowOf(guard.get()).lastForegroundNotification.extras.getString("android.title")
        println("startOrderGuardByJs -> $started; isOrderGuardRunning=${isOrderGuardRunningByJs()}; notification title=$title")

        // The device has the order sound under the app's files.
        val sound = File(app.filesDir, "static/order.mp3").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        // ShadowMediaPlayer prepares only sources it has MediaInfo for; this one is keyed on the
        // file's absolute path, is 1000 ms long and prepares in 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.absolutePath), MediaInfo(1_000, 0))
        println("playOrderGuardAudioByJs({}), the start's audioPath twice -> ${playOrderGuardAudioByJs(CxOrderGuardPlayOptionsJSONObject())}")
        // No file or MediaInfo exists for this path, so the printed result shows how a failed
        // setup is reported.
        println("playOrderGuardAudioByJs({audioPath: missing}) -> " +
            playOrderGuardAudioByJs(CxOrderGuardPlayOptionsJSONObject().apply { audioPath = "/static/missing.mp3" }))
        println("stopOrderGuardAudioByJs -> ${stopOrderGuardAudioByJs()}")

        val stopped = stopOrderGuardByJs()
        // The stop call queues another intent, which is delivered to the same service with start
        // id 2. Robolectric only records stopSelf, so the service is destroyed here when it asked
        // to stop.
        guard.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        if (shadowOf(guard.get()).isStoppedBySelf) guard.destroy()
        println("stopOrderGuardByJs -> $stopped; isOrderGuardRunning=${isOrderGuardRunningByJs()}")

        // Short video player
        openShortVideoPlayerByJs(CxShortVideoPlayerOptionsJSONObject().apply {
            items = UTSArray<CxShortVideoItem>().apply {
                add(video("v1", "小厨房", "招牌牛肉面，今天第一锅"))
                add(video("v2", "甜品铺", "新品芒果班戟"))
            }
            // Index 1 picks the second item, so that item's user is expected on screen.
            initialIndex = 1
        })
        // The player screen is built from the intent that the open call started from the page.
        val player = Robolectric.buildActivity(CxShortVideoPlayerActivity::class.java, shadowOf(page).nextStartedActivity)
            .setup().get()
        // The first shown text with the @ prefix is taken as the current item's user.
        val name = shownTexts(player.window.decorView).firstOrNull { it.startsWith("@") }
        println("openShortVideoPlayerByJs(initialIndex=1) -> screen shows $name")
        closeShortVideoPlayerByJs()
        println("closeShortVideoPlayerByJs -> screen finishing=${player.isFinishing}")

        // Label printer
        dothantechInitByJs(DothantechSimpleOptionsJSONObject().apply {
            // Each callback gets the result as its first argument; describe casts it, so any other
            // type would throw.
            success = UTSCallback { args -> println("dothantechInitByJs success -> ${describe(args[0])}") }
            fail = UTSCallback { args -> println("dothantechInitByJs fail -> ${describe(args[0])}") }
            complete = UTSCallback { args -> println("dothantechInitByJs complete -> ${describe(args[0])}") }
        })
    }

    private fun video(id: String, user: String, content: String): CxShortVideoItem {
        val url = "https://video.invalid/$id.mp4"
        // The MediaInfo is keyed on the application and the parsed Uri, is 15000 ms long and has
        // no prepare delay, so a player that sets this Uri can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), MediaInfo(15_000, 0))
        return CxShortVideoItem(
            id = id, postId = "post-$id", videoIndex = 0, url = url, content = content,
            likeCount = 12800, commentCount = 36, user = CxShortVideoUser(id = "user-$id", name = user),
        )
    }

    /**
     * Walks depth-first in child order. A TextView counts only when isShown, meaning it and every
     * ancestor are visible and attached; a ViewGroup joins its children's lists; any other view
     * gives nothing.
     */
    private fun shownTexts(view: View): List<String> = when {
        view is TextView && view.isShown -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun describe(result: Any?): String {
        val value = result as DothantechResult
        return "statusCode=${value.statusCode} resultInfo=${value.resultInfo}"
    }
}
