/*
 * Keeps a foreground service running so a merchant app stays alive to be alerted to new orders,
 * and plays an order alert sound a set number of times. Each start intent carries JSON options
 * that set the ongoing notification's text, the heartbeat interval and whether a partial wake lock
 * is held. A main-thread heartbeat renews that lock until a stop intent or destruction. The
 * companion object holds the audio state shared by the service and by direct calls to
 * playOrderAudio and stopOrderAudio. It also creates the high-importance alarm channel and finds
 * the audio file by trying assets, then files, then a cached asset copy.
 */
package uts.sdk.modules.cxOrderGuard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import java.io.File
import java.io.FileOutputStream

import org.json.JSONObject

class CxOrderGuardService : Service() {
  companion object {
    const val ACTION_START = "uts.sdk.modules.cxOrderGuard.START"
    const val ACTION_STOP = "uts.sdk.modules.cxOrderGuard.STOP"
    const val EXTRA_OPTIONS = "options"
    /**
     * Set in onCreate and cleared in onDestroy; volatile so other threads see the current value.
     */
    @Volatile var isRunning = false
    private const val NOTIFICATION_ID = 318081
    private const val CHANNEL_ID = "cx_order_guard_service"
    private const val CHANNEL_NAME = "商家接单守护"
    private const val LOG_TAG = "CxOrderGuard"
    const val MERCHANT_ORDER_ALARM_CHANNEL_ID = "cx_merchant_order_alarm_v2"
    private const val MERCHANT_ORDER_ALARM_CHANNEL_NAME = "商家新订单强提醒"
    private const val MERCHANT_ORDER_ALARM_SOUND = "merchant_new_takeout_order"
    private const val DEFAULT_HEARTBEAT_INTERVAL_MS = 60 * 1000L
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Plays still to start in the current sequence; startOnePlayback decrements it before each
     * play and stopAudio sets it to zero.
     */
    private var remainingPlayCount = 0
    // Runs the delayed repetitions, so stopAudio can drop one that is still waiting.
    private val audioHandler = Handler(Looper.getMainLooper())
    // The last start's options; their audioPath and repeatTimes are the defaults for playOrderAudio.
    private var startOptions = JSONObject()

    /**
     * Does nothing below API 26, where notification channels do not exist. Any failure is logged
     * and swallowed, so callers never see an exception.
     */
    fun createMerchantOrderAlarmChannel(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      try {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val soundUri = Uri.parse("android.resource://${context.packageName}/raw/$MERCHANT_ORDER_ALARM_SOUND")
        val existing = notificationManager.getNotificationChannel(MERCHANT_ORDER_ALARM_CHANNEL_ID)
        // Logged before recreating because an existing channel keeps its stored sound and
        // importance, so this shows the settings that will actually apply.
        if (existing != null) {
          Log.i(
            LOG_TAG,
            "merchant order alarm channel existing: id=${MERCHANT_ORDER_ALARM_CHANNEL_ID} importance=${existing.importance} sound=${existing.sound}"
          )
        }
        val audioAttributes = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
        val channel = NotificationChannel(
          MERCHANT_ORDER_ALARM_CHANNEL_ID,
          MERCHANT_ORDER_ALARM_CHANNEL_NAME,
          NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "商家新订单系统强提醒，后台由系统通知声道直接播放订单提示音"
        channel.setSound(soundUri, audioAttributes)
        channel.enableVibration(true)
        channel.enableLights(true)
        // On an existing ID the system updates only name and description, which is why the state
        // is read back and logged next.
        notificationManager.createNotificationChannel(channel)
        val ready = notificationManager.getNotificationChannel(MERCHANT_ORDER_ALARM_CHANNEL_ID)
        Log.i(
          LOG_TAG,
          "merchant order alarm channel ready: id=${MERCHANT_ORDER_ALARM_CHANNEL_ID} importance=${ready?.importance} sound=${ready?.sound}"
        )
      } catch (error: Throwable) {
        Log.e(LOG_TAG, "create merchant order alarm channel failed", error)
      }
    }

    fun playOrderAudio(context: Context, optionsJson: String): Boolean {
      return try {
        val options = parseOptions(optionsJson)
        // The call's own option wins, then the last start's option, then the bundled default path.
        val audioPath = options.optString("audioPath", startOptions.optString("audioPath", "/static/yinping/merchant-new-takeout-order.mp3"))
        // Values below 1 become 1: repeatTimes 0 or -2 plays once, and "{}" after a start with
        // repeatTimes 5 plays five times.
        val repeatTimes = options.optInt("repeatTimes", startOptions.optInt("repeatTimes", 3)).coerceAtLeast(1)
        Log.i(LOG_TAG, "play order audio start: path=${audioPath} repeat=${repeatTimes}")
        // The application context is passed because the completion callbacks keep it for later
        // repetitions.
        playAudioInternal(context.applicationContext, audioPath, repeatTimes)
        true
      } catch (error: Throwable) {
        Log.e(LOG_TAG, "play order audio failed", error)
        error.printStackTrace()
        false
      }
    }

    fun stopOrderAudio(): Boolean {
      return try {
        stopAudio()
        Log.i(LOG_TAG, "order audio stopped")
        true
      } catch (error: Throwable) {
        Log.e(LOG_TAG, "stop order audio failed", error)
        false
      }
    }

    private fun parseOptions(optionsJson: String?): JSONObject {
      return try {
        // Null, blank or malformed JSON all yield an empty object, so every option falls back to
        // its default.
        if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
      } catch (error: Throwable) {
        JSONObject()
      }
    }

    private fun playAudioInternal(context: Context, audioPath: String, repeatTimes: Int) {
      // Any sound already playing and any pending repetition are cancelled first, so a new order
      // restarts the count rather than overlapping.
      stopAudio()
      remainingPlayCount = repeatTimes
      startOnePlayback(context, audioPath)
    }

    // Plays the audio once; on completion schedules the next repetition until the count runs out.
    private fun startOnePlayback(context: Context, audioPath: String) {
      if (remainingPlayCount <= 0) return
      // With repeatTimes 3 the count goes 3→2, 2→1, 1→0 across three plays, and the fourth call
      // returns at the check above.
      remainingPlayCount -= 1
      MediaPlayer().also { mediaPlayer = it }.apply {
        setAudioAttributes(AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build())
        val descriptor = openAudioAsset(context, audioPath)
        // An uncompressed asset opened by descriptor is tried first, then a file on disk, then the
        // path as given.
        if (descriptor != null) {
          Log.i(LOG_TAG, "play order audio from asset: ${audioPath}")
          setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
          // MediaPlayer allows closing the descriptor once setDataSource returns.
          descriptor.close()
        } else {
          val file = resolveAudioFile(context, audioPath)
          if (file != null) {
            Log.i(LOG_TAG, "play order audio from file: ${file.absolutePath}")
            setDataSource(file.absolutePath)
          } else {
            val fallbackPath = normalizeFilePath(audioPath)
            Log.w(LOG_TAG, "play order audio fallback path: ${fallbackPath}")
            setDataSource(fallbackPath)
          }
        }
        setOnCompletionListener { player ->
          player.release()
          mediaPlayer = null
          // Each repetition starts 260 ms after the previous one finishes, posted on audioHandler
          // so stopAudio can cancel it.
          audioHandler.postDelayed({
            startOnePlayback(context, audioPath)
          }, 260)
        }
        setOnErrorListener { player, _, _ ->
          Log.e(LOG_TAG, "media player error while playing order audio")
          player.release()
          mediaPlayer = null
          false
        }
        // prepare is synchronous; if it throws, the first call's exception reaches
        // playOrderAudio's catch and it returns false.
        prepare()
        start()
        Log.i(LOG_TAG, "media player started")
      }
    }

    private fun stopAudio() {
      try {
        // Stop and release are guarded separately, so a player in a bad state is still released
        // and the state still reset.
        mediaPlayer?.stop()
      } catch (_: Throwable) {
      }
      try {
        mediaPlayer?.release()
      } catch (_: Throwable) {
      }
      mediaPlayer = null
      // A repetition already posted by the completion listener is dropped, and the zeroed count
      // stops any further one.
      audioHandler.removeCallbacksAndMessages(null)
      remainingPlayCount = 0
    }

    private fun normalizeFilePath(path: String): String {
      return when {
        path.startsWith("file://") && !path.startsWith("file:///android_asset/") -> path.removePrefix("file://")
        else -> path
      }
    }

    private fun normalizeAssetRelativePath(path: String): String {
      return path
        .removePrefix("file://")
        .removePrefix("/android_asset/")
        .removePrefix("android_asset/")
        .removePrefix("_www/")
        .removePrefix("www/")
        .removePrefix("/")
    }

    private fun buildAssetCandidates(context: Context, audioPath: String): List<String> {
      val relativePath = normalizeAssetRelativePath(audioPath)
      val candidates = mutableListOf<String>()
      candidates.add(relativePath)
      // A "www/" variant is added unless the path still starts with "www/", as "www/www/x" does
      // after one removal.
      if (!relativePath.startsWith("www/")) {
        candidates.add("www/${relativePath}")
      }
      try {
        // One candidate is added per entry under the assets "apps" folder; if listing fails, only
        // the first two candidates remain.
        val assetRoots = context.assets.list("apps").orEmpty()
        assetRoots.forEach { appId ->
          candidates.add("apps/${appId}/www/${relativePath}")
        }
      } catch (_: Throwable) {
      }
      // Duplicates are removed keeping first-seen order, and a blank path, such as from an input
      // of "/", is dropped.
      return candidates.distinct().filter { it.isNotBlank() }
    }

    // Looks for the audio as a plain file, then under the app's data directories, then copies it out of the assets.
    private fun resolveAudioFile(context: Context, audioPath: String): File? {
      val cleanPath = normalizeFilePath(audioPath)
      val direct = File(cleanPath)
      // An absolute or already-resolved path is used as is before any directory search.
      if (direct.exists()) return direct
      val relativePath = normalizeAssetRelativePath(audioPath)
      val roots = mutableListOf<File>()
      roots.add(File(context.applicationInfo.dataDir))
      context.filesDir?.let { roots.add(it) }
      context.cacheDir?.let { roots.add(it) }
      context.getExternalFilesDir(null)?.let { roots.add(it) }
      val uniqueRoots = mutableListOf<File>()
      val visitedPaths = HashSet<String>()
      // Roots with the same absolute path are searched once, keeping their first position.
      roots.forEach { root ->
        if (visitedPaths.add(root.absolutePath)) {
          uniqueRoots.add(root)
        }
      }
      uniqueRoots.forEach { root ->
        listOf(
          File(root, relativePath),
          File(root, "www/${relativePath}"),
          File(root, "apps/__UNI__PLACEHOLDER/www/${relativePath}"),
          File(root.parentFile ?: root, "apps/__UNI__PLACEHOLDER/www/${relativePath}")
        ).forEach { candidate ->
          if (candidate.exists()) return candidate
        }
      }
      // Reached for assets that openFd cannot open, such as compressed ones, which can still be
      // read as a stream and copied.
      buildAssetCandidates(context, audioPath).forEach { assetPath ->
        val copiedFile = copyAudioAssetToCache(context, assetPath)
        if (copiedFile != null) return copiedFile
      }
      return null
    }

    private fun copyAudioAssetToCache(context: Context, assetPath: String): File? {
      return try {
        val cacheDir = File(context.cacheDir, "cx_order_guard_audio")
        if (!cacheDir.exists()) {
          cacheDir.mkdirs()
        }
        val targetFile = File(cacheDir, safeAudioCacheName(assetPath))
        // A non-empty cached copy is reused, so each asset is copied at most once per cache
        // lifetime.
        if (targetFile.exists() && targetFile.length() > 0L) {
          return targetFile
        }
        context.assets.open(assetPath).use { input ->
          FileOutputStream(targetFile).use { output ->
            input.copyTo(output)
          }
        }
        // An empty copy counts as a failure and the next candidate is tried.
        if (targetFile.exists() && targetFile.length() > 0L) targetFile else null
      } catch (_: Throwable) {
        null
      }
    }

    private fun safeAudioCacheName(path: String): String {
      // "www/static/a.mp3" is cached as "www_static_a.mp3", so the file sits directly in the cache
      // folder.
      return path.replace("/", "_").replace("\\", "_").replace(":", "_")
    }

    private fun openAudioAsset(context: Context, audioPath: String): AssetFileDescriptor? {
      buildAssetCandidates(context, audioPath).forEach { assetPath ->
        try {
          // The first candidate that opens wins; failures are skipped silently.
          return context.assets.openFd(assetPath)
        } catch (_: Throwable) {
        }
      }
      return null
    }
  }

  private var wakeLock: PowerManager.WakeLock? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  private var heartbeatIntervalMs = DEFAULT_HEARTBEAT_INTERVAL_MS
  // Re-acquires the wake lock taken at start (none when enableWakeLock is false) on every heartbeat
  // and reschedules itself.
  private val heartbeatRunnable = object : Runnable {
    override fun run() {
      // Renews only a lock taken at start, so a start with enableWakeLock false is not overridden
      // here.
      if (wakeLock != null) acquireWakeLock()
      // Reposting itself keeps the heartbeat going until stopHeartbeat removes it.
      mainHandler.postDelayed(this, heartbeatIntervalMs)
    }
  }

  override fun onCreate() {
    super.onCreate()
    Log.i(LOG_TAG, "guard service created")
    isRunning = true
    createNotificationChannel()
    createMerchantOrderAlarmChannel(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A stop intent tears everything down and asks not to be restarted.
    if (intent?.action == ACTION_STOP) {
      stopGuard()
      return START_NOT_STICKY
    }
    // A system restart under START_STICKY may deliver a null intent, giving empty options: 60 s
    // heartbeat and wake lock on.
    val optionsJson = intent?.getStringExtra(EXTRA_OPTIONS)
    val options = parseOptions(optionsJson)
    startOptions = options
    // Values below 15 are raised: 5 → 15 000 ms, 120 → 120 000 ms.
    heartbeatIntervalMs = options.optLong("heartbeatIntervalSeconds", 60).coerceAtLeast(15) * 1000L
    Log.i(LOG_TAG, "guard service start command: heartbeat=${heartbeatIntervalMs}ms")
    if (options.optBoolean("enableWakeLock", true)) {
      acquireWakeLock()
    } else {
      // A lock that an earlier start took goes too, so the heartbeat doesn't renew it.
      releaseWakeLock()
    }
    // Called on every start command, which also refreshes the notification with the new title and
    // text.
    startForeground(NOTIFICATION_ID, buildNotification(options))
    // Removing before posting keeps repeated starts from stacking heartbeats; the first run
    // happens immediately.
    scheduleHeartbeat()
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    stopAudio()
    stopHeartbeat()
    releaseWakeLock()
    isRunning = false
    Log.i(LOG_TAG, "guard service destroyed")
    super.onDestroy()
  }

  /**
   * Unlike onDestroy, it also removes the foreground notification; stopSelf then leads to
   * onDestroy, whose steps tolerate running again.
   */
  private fun stopGuard() {
    stopAudio()
    stopHeartbeat()
    releaseWakeLock()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Low importance with no sound or vibration keeps the ongoing status notification silent.
    val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
    channel.description = "商家接单守护服务运行状态"
    channel.setSound(null, null)
    channel.enableVibration(false)
    notificationManager.createNotificationChannel(channel)
  }

  private fun buildNotification(options: JSONObject): Notification {
    val title = options.optString("notificationTitle", "云帆商家接单守护中")
    val content = options.optString("notificationContent", "保持后台运行，用于及时接收新订单提醒")
    // May be null when the app has no launcher activity; the notification is then built without a
    // tap action.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent = if (launchIntent != null) {
      PendingIntent.getActivity(this, NOTIFICATION_ID, launchIntent, pendingIntentFlags())
    } else {
      null
    }
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      Notification.Builder(this)
    }
    builder.setSmallIcon(applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(content)
      .setOngoing(true)
      .setShowWhen(false)
      .setSound(null)
    if (pendingIntent != null) {
      builder.setContentIntent(pendingIntent)
    }
    return builder.build()
  }

  private fun pendingIntentFlags(): Int {
    // FLAG_IMMUTABLE is required for apps targeting Android 12 and later; FLAG_UPDATE_CURRENT
    // refreshes an existing intent with the same request code.
    return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
  }

  private fun acquireWakeLock() {
    try {
      val powerManager = getSystemService(POWER_SERVICE) as PowerManager
      if (wakeLock == null) {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CxOrderGuard:WakeLock")
        // Without reference counting, repeated acquires do not stack and one release frees the
        // lock.
        wakeLock?.setReferenceCounted(false)
      }
      // Each acquire resets a 10 minute timeout; with the default 60 s heartbeat it is renewed
      // long before it lapses.
      wakeLock?.acquire(10 * 60 * 1000L)
    } catch (error: Throwable) {
      error.printStackTrace()
    }
  }

  private fun releaseWakeLock() {
    try {
      if (wakeLock?.isHeld == true) {
        wakeLock?.release()
      }
    } catch (error: Throwable) {
      error.printStackTrace()
    }
    // Cleared even if release failed, so the heartbeat no longer renews it.
    wakeLock = null
  }

  private fun scheduleHeartbeat() {
    stopHeartbeat()
    mainHandler.post(heartbeatRunnable)
  }

  private fun stopHeartbeat() {
    mainHandler.removeCallbacks(heartbeatRunnable)
  }
}
