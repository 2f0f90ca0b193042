/*
 * Checks the order guard from the JS-facing and typed calls through to the service, its
 * notification, its wake lock and its alarm sound. Each start or stop only queues an intent, so
 * runStartedService delivers it to one ServiceController, creating the service the first time and
 * reusing it after that. The main looper is paused, so idle moves time forward to fire heartbeats
 * and sound repetitions. Every MediaPlayer created is collected, so counting players counts plays.
 */
package uts.sdk.modules.cxOrderGuard

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class OrderGuardTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var controller: ServiceController<CxOrderGuardService>? = null
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        UTSAndroid.appContext = app
        // The assertions below expect each repetition to create a new MediaPlayer, so the size of
        // this list is the number of plays.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    @After
    fun tearDown() {
        // Runs after every test so that no sound or service carries over. Tests that destroy the
        // service themselves set the controller to null so it is not destroyed twice.
        stopOrderGuardAudio()
        controller?.destroy()
    }

    /** Runs the intent that the last call started, as Android would. */
    private fun runStartedService(): CxOrderGuardService {
        val intent = shadowOf(app).nextStartedService
        val current = controller
        // The first intent creates the service with start id 1; later intents reach the running
        // instance as new onStartCommand calls with id 2.
        if (current == null) {
            controller = Robolectric.buildService(CxOrderGuardService::class.java, intent).create().startCommand(0, 1)
        } else {
            current.withIntent(intent).startCommand(0, 2)
        }
        return controller!!.get()
    }

    /**
     * Returns the path form the plug-in takes. For example, audioFile("order.mp3", 500) writes
     * filesDir/static/order.mp3, registers 500 ms with no prepare delay and returns
     * "/static/order.mp3".
     */
    private fun audioFile(name: String, durationMs: Int): String {
        val file = File(app.filesDir, "static/$name")
        file.parentFile!!.mkdirs()
        file.writeBytes(byteArrayOf(1))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), MediaInfo(durationMs, 0))
        return "/static/$name"
    }

    /**
     * Advances the paused main looper's clock by ms, running every task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startShowsTheGuardNotificationOnTheAlarmChannel() {
        assertTrue(startOrderGuardByJs(CxOrderGuardOptionsJSONObject().apply {
            notificationTitle = "门店守护"
            notificationContent = "正在等待新订单"
        }))
        val service = runStartedService()

        val channel = notificationManager.getNotificationChannel(CxOrderGuardService.MERCHANT_ORDER_ALARM_CHANNEL_ID)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // The channel must carry the bundled raw sound, and that resource must exist in the app
        // package.
        assertEquals(Uri.parse("android.resource://uts.sdk.modules/raw/merchant_new_takeout_order"), channel.sound)
        assertNotEquals(0, app.resources.getIdentifier("merchant_new_takeout_order", "raw", app.packageName))

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("门店守护", notification.extras.getString("android.title"))
        assertEquals("正在等待新订单", notification.extras.getString("android.text"))
        assertNotEquals(0, notification.smallIcon.resId)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun startRulesDefaultsAndWakeLockOption() {
        assertTrue(startOrderGuard(null))
        val notification = shadowOf(runStartedService()).lastForegroundNotification
        assertEquals("云帆商家接单守护中", notification.extras.getString("android.title"))
        assertEquals("保持后台运行，用于及时接收新订单提醒", notification.extras.getString("android.text"))

        // A second start without the wake lock: the heartbeat of 5 s runs every 15 s and takes none.
        controller!!.destroy()
        // With the controller cleared, runStartedService builds a new service for the second
        // start.
        controller = null
        assertTrue(startOrderGuard(CxOrderGuardOptions(heartbeatIntervalSeconds = 5, enableWakeLock = false)))
        runStartedService()
        idle(60_000)
        // No lock may have been made at all, so a null lock counts as not held.
        assertFalse(ShadowPowerManager.getLatestWakeLock()?.isHeld ?: false)

        // Started with it and then again without it, the running service lets the lock go.
        assertTrue(startOrderGuard(null))
        runStartedService()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(startOrderGuard(CxOrderGuardOptions(enableWakeLock = false)))
        runStartedService()
        idle(60_000)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun heartbeatBelowFifteenSecondsIsRaisedToFifteen() {
        assertTrue(startOrderGuard(CxOrderGuardOptions(heartbeatIntervalSeconds = 5)))
        runStartedService()
        // Each heartbeat takes the lock once, so timesHeld counts beats. With 5 s raised to 15 s,
        // none fires by 14000 ms and one fires at 15000 ms.
        val lock = shadowOf(ShadowPowerManager.getLatestWakeLock())
        val held = lock.timesHeld
        idle(14_000)
        assertEquals(held, lock.timesHeld)
        idle(1_000)
        assertEquals(held + 1, lock.timesHeld)
    }

    @Test
    fun startWithoutAppContextFails() {
        UTSAndroid.appContext = null
        assertFalse(startOrderGuardByJs(CxOrderGuardOptionsJSONObject()))
        // Without a context nothing is started, and the reason reaches the console tag through
        // Log.e.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(ShadowLog.getLogsForTag("console").any { it.msg.contains("app context is null") })
    }

    @Test
    fun stopEndsTheServiceAndRemovesItsNotification() {
        assertTrue(startOrderGuardByJs(null))
        val service = runStartedService()
        assertTrue(stopOrderGuardByJs())
        // Delivers the stop intent to the same service, which must stop itself, remove its
        // notification and release the lock.
        runStartedService()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun isRunningFollowsTheServiceLife() {
        assertFalse(isOrderGuardRunningByJs())
        startOrderGuardByJs(null)
        runStartedService()
        assertTrue(isOrderGuardRunningByJs())
        controller!!.destroy()
        controller = null
        assertFalse(isOrderGuardRunningByJs())
    }

    @Test
    fun playRepeatsAfterEachCompletion() {
        val path = audioFile("order.mp3", 500)
        assertTrue(playOrderGuardAudioByJs(CxOrderGuardPlayOptionsJSONObject().apply {
            audioPath = path
            repeatTimes = 3
        }))
        assertEquals(1, players.size)
        // The next play begins 260 ms after the 500 ms sound ends. At 759 ms there is one player,
        // at 760 ms a second, and by 3760 ms three, matching repeatTimes 3.
        idle(500 + 259)
        assertEquals(1, players.size)
        idle(1)
        assertEquals(2, players.size)
        idle(3_000)
        assertEquals(3, players.size)
    }

    @Test
    fun playRulesCountStartDefaultsAndFailure() {
        // A non-positive count plays once.
        val path = audioFile("once.mp3", 100)
        assertTrue(playOrderGuardAudio(CxOrderGuardPlayOptions(audioPath = path, repeatTimes = 0)))
        // A 100 ms sound has ample time to repeat within 2000 ms, so one player means repeatTimes
        // 0 played once.
        idle(2_000)
        assertEquals(1, players.size)

        // Without its own options, the start's audioPath and repeatTimes apply.
        val startPath = audioFile("start.mp3", 100)
        startOrderGuardByJs(CxOrderGuardOptionsJSONObject().apply {
            audioPath = startPath
            repeatTimes = 2
        })
        runStartedService()
        // Drops the players made so far so that only this play's are counted; 100 + 260 + 100 ms
        // fits easily within 2000 ms.
        players.clear()
        assertTrue(playOrderGuardAudioByJs(null))
        idle(2_000)
        assertEquals(2, players.size)

        // An audio that can't be set up.
        assertFalse(playOrderGuardAudio(CxOrderGuardPlayOptions(audioPath = "/static/missing.mp3")))
    }

    @Test
    fun stopAudioDropsPendingRepetitions() {
        val path = audioFile("order.mp3", 100)
        assertTrue(playOrderGuardAudio(CxOrderGuardPlayOptions(audioPath = path, repeatTimes = 5)))
        // At 150 ms the first 100 ms play has ended and the next is waiting in its 260 ms gap;
        // stopping then must cancel all four plays left.
        idle(150)
        assertTrue(stopOrderGuardAudioByJs())
        idle(5_000)
        assertEquals(1, players.size)

        // A new order in the 260 ms gap drops the old repetition: only its own sound plays.
        assertTrue(playOrderGuardAudio(CxOrderGuardPlayOptions(audioPath = path, repeatTimes = 2)))
        idle(150)
        assertTrue(playOrderGuardAudio(CxOrderGuardPlayOptions(audioPath = audioFile("next.mp3", 1_000), repeatTimes = 2)))
        // There is 1 player before, 2 after the first order and 3 after next.mp3. The old
        // repetition would have added a fourth at 360 ms, and next.mp3's 1000 ms length keeps its
        // own repeat out of the 300 ms window.
        idle(300)
        assertEquals(3, players.size)
    }
}
