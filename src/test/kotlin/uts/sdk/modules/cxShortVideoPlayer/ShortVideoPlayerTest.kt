/*
 * Checks the short video screen by opening it through openShortVideoPlayerByJs from a host
 * activity and building the started intent into a live activity. Items register fake media keyed
 * on their Uri. The tests read shown texts, give the TextureView a surface so the current item
 * plays, and drive swipes and taps as raw touch events on the root view, idling the main looper
 * after each. Every MediaPlayer created is collected at full volume, so volume and play state can
 * be checked on the last one.
 */
package uts.sdk.modules.cxShortVideoPlayer

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ShortVideoPlayerTest {

    private lateinit var host: Activity
    private lateinit var screenController: ActivityController<CxShortVideoPlayerActivity>
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.uniActivity = host
        // A device's player starts at full volume.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player.apply { setVolume(1.0f, 1.0f) }) }
    }

    private fun item(name: String, url: String = "https://v.example/$name.mp4", content: String = "", likeCount: Int = 0,
                     commentCount: Int = 0, isFollowed: Boolean = false, isOwn: Boolean = false, prepareMs: Int = 0): CxShortVideoItem {
        // Each item's Uri gets 10000 ms of media with prepareMs of delay, so a nonzero prepareMs
        // keeps its player in the preparing state that long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(url)), MediaInfo(10_000, prepareMs))
        return CxShortVideoItem(
            id = name, postId = "p-$name", videoIndex = 0, url = url, content = content,
            likeCount = likeCount, commentCount = commentCount,
            user = CxShortVideoUser(id = "u-$name", name = name, isFollowed = isFollowed, isOwn = isOwn),
        )
    }

    private fun open(vararg items: CxShortVideoItem, initialIndex: Int = 0, loop: Boolean = false, muted: Boolean = false): Activity {
        openShortVideoPlayerByJs(CxShortVideoPlayerOptionsJSONObject().apply {
            this.items = UTSArray<CxShortVideoItem>().apply { addAll(items) }
            this.initialIndex = initialIndex
            this.loop = loop
            this.muted = muted
        })
        // Each open starts a new screen and replaces screenController, so pause and resume act on
        // the latest one.
        val intent = shadowOf(host).nextStartedActivity
        screenController = Robolectric.buildActivity(CxShortVideoPlayerActivity::class.java, intent).setup()
        return screenController.get()
    }

    /**
     * Lists a view and all its descendants depth-first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * The screen's own layout is the first child of the content frame.
     */
    private fun root(screen: Activity): ViewGroup = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun shownTexts(screen: Activity): List<String> =
        views(root(screen)).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Gives the shown TextureView the surface a device would, so its pending item plays. */
    private fun giveSurface(screen: Activity): MediaPlayer {
        // Robolectric's TextureView has no surface. The private field is set by reflection and the
        // listener is called as the system would, at 320 by 470. Idling 10 ms lets posted work run
        // before the newest player is returned.
        val textureView = views(root(screen)).first { it is TextureView && it.isShown } as TextureView
        val surface = SurfaceTexture(0)
        ReflectionHelpers.setField(textureView, "mSurface", surface)
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 320, 470)
        idle(10)
        return players.last()
    }

    /** Drags on the root from y 400 by dy pixels in the given time, then lifts. */
    private fun drag(screen: Activity, dy: Float, millis: Long) {
        val root = root(screen)
        val start = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 160f, 400f, 0))
        // Four evenly spaced moves come before the lift. For example, dy -300 over 100 ms gives y
        // 325, 250, 175 and 100 at 25, 50, 75 and 100 ms; idling 400 ms then lets the page settle.
        for (step in 1..4) {
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + millis * step / 4, MotionEvent.ACTION_MOVE, 160f, 400f + dy * step / 4, 0))
        }
        root.dispatchTouchEvent(MotionEvent.obtain(start, start + millis, MotionEvent.ACTION_UP, 160f, 400f + dy, 0))
        idle(400)
    }

    @Test
    fun openShowsTheItemAtInitialIndex() {
        val screen = open(item("alice"), item("bob", content = "今晚新品", likeCount = 12345, commentCount = 67), initialIndex = 1)
        val texts = shownTexts(screen)
        // 12345 likes are expected as 1.2 followed by the ten-thousand unit and 67 comments as
        // written. The + mark appears for a user who is neither followed nor own.
        assertTrue(texts.containsAll(listOf("@bob", "1.2万", "67", "今晚新品", "+")))
        assertFalse(texts.contains("@alice"))
    }

    @Test
    fun openRulesSkipClampFollowAndEmpty() {
        // Index 5 is past the three items and lands on the last one; the + mark is hidden for both
        // the followed and the own user.
        val own = open(item("nourl", url = ""), item("carol", isOwn = true), item("dave", isFollowed = true), initialIndex = 5)
        assertTrue(shownTexts(own).contains("@dave"))
        assertFalse(shownTexts(own).contains("+"))
        // A positive dy drags down and goes to the previous item; a negative dy drags up to the
        // next.
        drag(own, 300f, 100)
        assertTrue(shownTexts(own).contains("@carol"))
        assertFalse(shownTexts(own).contains("+"))
        // The url-less item is skipped: carol is the first.
        drag(own, 300f, 100)
        assertTrue(shownTexts(own).contains("@carol"))

        openShortVideoPlayer(CxShortVideoPlayerOptions(items = UTSArray()))
        // An empty list starts no screen and logs the reason to the console tag.
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(ShadowLog.getLogsForTag("console").any { it.msg.contains("items is empty") })
    }

    @Test
    fun swipeMovesBetweenItems() {
        val screen = open(item("alice"), item("bob"))
        drag(screen, -300f, 100)
        assertTrue(shownTexts(screen).contains("@bob"))
        drag(screen, 300f, 100)
        assertTrue(shownTexts(screen).contains("@alice"))
    }

    @Test
    fun swipeRulesWrapOnlyWithLoopAndSnapBack() {
        val noLoop = open(item("alice"), item("bob"), initialIndex = 1)
        // Without loop, dragging up from the last item stays on it; with loop it wraps to the
        // first.
        drag(noLoop, -300f, 100)
        assertTrue(shownTexts(noLoop).contains("@bob"))
        // A short slow drag returns to the same item.
        drag(noLoop, 60f, 1000)
        assertTrue(shownTexts(noLoop).contains("@bob"))

        val looping = open(item("alice"), item("bob"), initialIndex = 1, loop = true)
        drag(looping, -300f, 100)
        assertTrue(shownTexts(looping).contains("@alice"))
    }

    @Test
    fun tapPausesAndResumes() {
        val screen = open(item("alice"))
        val player = giveSurface(screen)
        assertTrue(player.isPlaying)
        // A drag of 0 px in 50 ms counts as a tap, and each tap toggles between pause and play.
        drag(screen, 0f, 50)
        assertFalse(player.isPlaying)
        drag(screen, 0f, 50)
        assertTrue(player.isPlaying)
    }

    @Test
    fun aPreparingVideoStartsOnceItIsPreparedAndShown() {
        // A tap or a trip to the background while the video prepares calls nothing that state
        // refuses, and it starts when prepared.
        val tapped = giveSurface(open(item("alice", prepareMs = 1_000)))
        // ASSERT makes the shadow throw on any call the preparing state does not allow, so the tap
        // and the pause and resume below must not touch the player before it is prepared at 1000
        // ms.
        shadowOf(tapped).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT
        drag(screenController.get(), 0f, 50)
        screenController.pause().resume()
        idle(1_000)
        assertTrue(tapped.isPlaying)

        // Sent to the background while preparing, it waits for the screen to come back.
        val paused = giveSurface(open(item("bob", prepareMs = 1_000)))
        screenController.pause()
        // Prepared at 1000 ms while the screen is paused, the player must stay silent until resume
        // starts it.
        idle(1_500)
        assertFalse(paused.isPlaying)
        screenController.resume()
        assertTrue(paused.isPlaying)
    }

    @Test
    fun longCaptionExpandsAndCollapses() {
        val screen = open(item("alice", content = "第一行\n第二行"))
        // Two-line content shows the expand label, and clicking it switches the label to collapse;
        // a single short line shows no label.
        val expand = views(root(screen)).first { it is TextView && it.isShown && it.text == "展开" }
        expand.performClick()
        assertEquals("收起", (expand as TextView).text)

        val short = open(item("bob", content = "短"))
        assertFalse(shownTexts(short).contains("展开"))
    }

    @Test
    fun closeFinishesTheScreen() {
        val byJs = open(item("alice"))
        closeShortVideoPlayerByJs()
        assertTrue(byJs.isFinishing)

        val byArrow = open(item("alice"))
        // The arrow is taken as the first clickable view, in depth-first order, that is not a
        // TextView.
        views(root(byArrow)).first { it.hasOnClickListeners() && it !is TextView }.performClick()
        assertTrue(byArrow.isFinishing)

        val byBack = open(item("alice"))
        byBack.onBackPressed()
        assertTrue(byBack.isFinishing)
    }

    @Test
    fun mutedPlaysAtVolumeZero() {
        // The create listener starts every player at 1.0, so 0.0 shows that the screen lowered it
        // for muted.
        assertEquals(0.0f, shadowOf(giveSurface(open(item("alice"), muted = true))).leftVolume)
        assertEquals(1.0f, shadowOf(giveSurface(open(item("bob"), muted = false))).leftVolume)
    }
}
