/*
 * Runs a full-screen vertical short-video feed: options JSON becomes a list of VideoItem, and two
 * TextureView, MediaPlayer and overlay pairs take turns as the visible page and the page being
 * swiped in. Touches go to a GestureDetector for tap-to-pause and to handleDrag, which prepares
 * the standby player on the target item, moves both pages with the finger, then animates to commit
 * or cancel. A commit swaps every active and standby reference. preparedPlayers gates each start,
 * pause and duration query, and pendingActiveItem and pendingStandbyItem hold items whose surface
 * is not ready until the surface listener replays them. A main-thread Handler refreshes the
 * progress bar every 160 ms while resumed, and avatars load on worker threads guarded by a
 * per-overlay token.
 */
package uts.sdk.modules.cxShortVideoPlayer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class CxShortVideoPlayerActivity : Activity() {

    /**
     * One feed entry as read by parseOptions. width and height are 0 when absent, and isPortrait
     * is null when the key is missing or JSON null, which applyVideoLayout treats like true.
     */
    data class VideoItem(
        val url: String,
        val username: String,
        val avatar: String,
        val isFollowed: Boolean,
        val isOwn: Boolean,
        val width: Double,
        val height: Double,
        val isPortrait: Boolean?,
        val content: String,
        val liked: Boolean,
        val likeCount: Int,
        val commentCount: Int
    )

    /**
     * Views of one page's chrome, the right action column and the bottom caption panel, built by
     * createVideoOverlay. Two instances exist and are swapped along with the texture views on each
     * committed swipe.
     */
    private class VideoOverlay(
        val container: FrameLayout,
        val rightPanel: LinearLayout,
        val avatarView: AvatarView,
        val followView: TextView,
        val likeIconView: ActionIconView,
        val likeCountView: TextView,
        val commentIconView: ActionIconView,
        val commentCountView: TextView,
        val bottomPanel: FrameLayout,
        val usernameView: TextView,
        val contentView: TextView,
        val expandView: TextView
    ) {
        /**
         * Item last passed to updateOverlay; renderOverlayText does nothing while it is null.
         */
        var item: VideoItem? = null
        /**
         * Bumped on each loadAvatar call, so a slower earlier download cannot overwrite the avatar
         * of a newer item on the same overlay.
         */
        var avatarLoadToken = 0
        /**
         * Whether the caption is shown in full; reset to false by updateOverlay and toggled by the
         * expand label.
         */
        var expanded = false
    }

    /**
     * Draws one of three vector icons chosen by iconType, using the ICON_ constants; any other
     * value draws nothing. Only the heart uses tintColor, while back and comment always draw
     * white.
     */
    private class ActionIconView(context: Context, private val iconType: Int) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        private var tintColor = Color.WHITE

        /**
         * Invalidates so the heart is redrawn in the new color on the next frame.
         */
        fun setTintColor(color: Int) {
            tintColor = color
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            when (iconType) {
                ICON_BACK -> drawBack(canvas)
                ICON_HEART -> drawHeart(canvas)
                ICON_COMMENT -> drawComment(canvas)
            }
        }

        /**
         * Draws a chevron of two round-capped lines that meet at 34% of the width and mid-height,
         * with ends at 56% of the width and 28% and 72% of the height. The stroke is 2.3dp
         * converted to pixels.
         */
        private fun drawBack(canvas: Canvas) {
            // reset clears style left by the other draw methods, because one Paint is shared by
            // every draw of this view.
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dpF(2.3f)
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.color = Color.WHITE
            val rightX = width * 0.56f
            val topY = height * 0.28f
            val centerX = width * 0.34f
            val centerY = height * 0.5f
            val bottomY = height * 0.72f
            canvas.drawLine(rightX, topY, centerX, centerY, paint)
            canvas.drawLine(centerX, centerY, rightX, bottomY, paint)
        }

        private fun drawHeart(canvas: Canvas) {
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.color = tintColor

            // Heart outline defined in a 24x24 viewport
            path.reset()
            path.moveTo(12.0f, 21.35f)
            path.lineTo(10.55f, 20.03f)
            path.cubicTo(5.4f, 15.36f, 2.0f, 12.28f, 2.0f, 8.5f)
            path.cubicTo(2.0f, 5.42f, 4.42f, 3.0f, 7.5f, 3.0f)
            path.cubicTo(9.24f, 3.0f, 10.91f, 3.81f, 12.0f, 5.09f)
            path.cubicTo(13.09f, 3.81f, 14.76f, 3.0f, 16.5f, 3.0f)
            path.cubicTo(19.58f, 3.0f, 22.0f, 5.42f, 22.0f, 8.5f)
            path.cubicTo(22.0f, 12.28f, 18.6f, 15.36f, 13.45f, 20.04f)
            path.close()
            // Scales the 24-unit path to the view's shorter side and centres it; for a 58dp by
            // 35dp view the side is 35dp, the scale 35/24, and the path shifts right by 11.5dp.
            drawPathInViewport(canvas, path, 24.0f)
        }

        /**
         * Draws a rounded speech bubble with a triangular tail and three dark dots, all sized as
         * fractions of the shorter side so the icon stays square inside a wider view. The bubble
         * spans 88% of the side from an origin inset by 6% and 14%, is 64% tall, and the tail dips
         * 22% of the side below it.
         */
        private fun drawComment(canvas: Canvas) {
            val side = Math.min(width, height).toFloat()
            val originX = (width - side) / 2.0f + side * 0.06f
            val originY = (height - side) / 2.0f + side * 0.14f
            val rectBottom = originY + side * 0.64f
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            val bubble = RectF(originX, originY, originX + side * 0.88f, rectBottom)
            val radius = side * 0.24f
            canvas.drawRoundRect(bubble, radius, radius, paint)
            path.reset()
            // The tail starts 2% of the side above the bubble's bottom edge, so it overlaps the
            // bubble and leaves no gap.
            path.moveTo(originX + side * 0.42f, rectBottom - side * 0.02f)
            path.lineTo(originX + side * 0.30f, rectBottom + side * 0.22f)
            path.lineTo(originX + side * 0.56f, rectBottom - side * 0.02f)
            path.close()
            canvas.drawPath(path, paint)
            paint.color = Color.parseColor("#222222")
            // The dots sit on the bubble's vertical midline at 32%, 48% and 64% of the side from
            // originX, 16% apart.
            val dotY = originY + (rectBottom - originY) * 0.5f
            val dotRadius = side * 0.055f
            canvas.drawCircle(originX + side * 0.32f, dotY, dotRadius, paint)
            canvas.drawCircle(originX + side * 0.48f, dotY, dotRadius, paint)
            canvas.drawCircle(originX + side * 0.64f, dotY, dotRadius, paint)
        }

        /**
         * Maps a path authored in a viewport-by-viewport square onto the largest centred square in
         * the view; save and restore keep the translate and scale from leaking into later drawing.
         * For a 100 by 60 view and a viewport of 24, the side is 60, the scale 2.5, and the shift
         * right 20.
         */
        private fun drawPathInViewport(canvas: Canvas, viewPath: Path, viewport: Float) {
            val side = Math.min(width, height).toFloat()
            val scale = side / viewport
            val left = (width - side) / 2.0f
            val top = (height - side) / 2.0f
            canvas.save()
            canvas.translate(left, top)
            canvas.scale(scale, scale)
            canvas.drawPath(viewPath, paint)
            canvas.restore()
        }

        /**
         * Converts dp to pixels without rounding, for stroke widths.
         */
        private fun dpF(value: Float): Float {
            return value * resources.displayMetrics.density
        }
    }

    /**
     * Draws a circular avatar: the bitmap center-cropped inside a circle inset by 1.2dp, or a grey
     * disc when no bitmap is set, then a 2dp white ring on the same circle.
     */
    private class AvatarView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var bitmap: Bitmap? = null

        fun setAvatarBitmap(value: Bitmap?) {
            bitmap = value
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val diameter = Math.min(width, height).toFloat()
            val cx = width / 2.0f
            val cy = height / 2.0f
            // The 2dp ring extends 1dp outside this radius, so the 1.2dp inset keeps it inside the
            // view bounds.
            val radius = diameter / 2.0f - dpF(1.2f)
            val save = canvas.save()
            val clipPath = Path()
            clipPath.addCircle(cx, cy, radius, Path.Direction.CW)
            canvas.clipPath(clipPath)
            val value = bitmap
            if (value != null) {
                val src = RectF(0.0f, 0.0f, value.width.toFloat(), value.height.toFloat())
                // Takes the larger scale so the image covers the whole circle. A 200 by 100 bitmap
                // in a 46px view scales by 0.46 to 92 by 46 and overflows 23px on each side, which
                // the clip hides.
                val scale = Math.max(diameter / src.width(), diameter / src.height())
                val drawWidth = src.width() * scale
                val drawHeight = src.height() * scale
                val dst = RectF(cx - drawWidth / 2.0f, cy - drawHeight / 2.0f, cx + drawWidth / 2.0f, cy + drawHeight / 2.0f)
                canvas.drawBitmap(value, null, dst, paint)
            } else {
                paint.style = Paint.Style.FILL
                paint.color = Color.parseColor("#555555")
                canvas.drawCircle(cx, cy, radius, paint)
            }
            // Restores before drawing the ring so the stroke is not clipped to the circle's
            // interior.
            canvas.restoreToCount(save)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dpF(2.0f)
            paint.color = Color.WHITE
            canvas.drawCircle(cx, cy, radius, paint)
        }

        private fun dpF(value: Float): Float {
            return value * resources.displayMetrics.density
        }
    }

    /**
     * Main-thread handler used for the progress loop, deferred surface work and avatar results
     * posted back from worker threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Filled once by parseOptions. Only entries with a non-empty url are kept, so indexes here can
     * differ from indexes in the options array.
     */
    private val videos = ArrayList<VideoItem>()
    private lateinit var root: FrameLayout
    /**
     * The active fields always name the visible page and the standby fields the page being swiped
     * in; completeCommittedDrag swaps the pairs instead of moving content between views.
     */
    private lateinit var activeTextureView: TextureView
    private lateinit var standbyTextureView: TextureView
    private lateinit var activeOverlay: VideoOverlay
    private lateinit var standbyOverlay: VideoOverlay
    private lateinit var globalOverlay: FrameLayout
    private lateinit var closeView: ActionIconView
    private lateinit var progressBg: View
    private lateinit var progressBar: View
    /**
     * Null when no player could be created, for example when preparePlayer hit an exception.
     */
    private var activePlayer: MediaPlayer? = null
    private var standbyPlayer: MediaPlayer? = null
    /**
     * Set by preparePlayer when the matching surface is not available yet, replayed by that
     * surface's onSurfaceTextureAvailable, and cleared once a player is created for it.
     */
    private var pendingActiveItem: VideoItem? = null
    private var pendingStandbyItem: VideoItem? = null
    // Players that finished preparing. start, pause or duration on one still preparing puts it in its
    // error state.
    private val preparedPlayers = HashSet<MediaPlayer>()
    /**
     * True between onPause and onResume; the prepared listener checks it so a video that finishes
     * preparing in the background does not start.
     */
    private var isPaused = false
    private var currentIndex = 0
    /**
     * When true, swiping past either end wraps to the other end. Players always loop their own
     * video regardless of this flag.
     */
    private var loop = false
    private var muted = false
    /**
     * Exists only from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private var velocityTracker: VelocityTracker? = null
    private lateinit var gestureDetector: GestureDetector
    private var isDragging = false
    /**
     * True while finishDrag's settle animation runs; drags, taps and the resume-time start are
     * ignored meanwhile.
     */
    private var isAnimating = false
    private var downX = 0.0f
    private var downY = 0.0f
    /**
     * 1 when moving to the next item with an upward finger, -1 for the previous one, 0 when idle.
     */
    private var dragDirection = 0
    /**
     * -1 when no drag is in progress.
     */
    private var dragTargetIndex = -1
    /**
     * Reschedules itself every 160 ms. onResume posts it and onPause removes it, so it runs only
     * while the activity is resumed.
     */
    private val progressTask = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 160)
        }
    }

    /**
     * Order matters here. The window feature must be requested before buildLayout calls
     * setContentView, options must be parsed before playAt reads videos and currentIndex, and the
     * touch listener needs root from buildLayout. With no playable items the activity finishes
     * before any player is made.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        configureWindow()
        CxShortVideoPlayerNative.bind(this)
        parseOptions(CxShortVideoPlayerNative.optionsJson)
        buildLayout()
        setupGesture()
        if (videos.isEmpty()) {
            finish()
            return
        }
        playAt(currentIndex)
    }

    /**
     * Restarts the active player only when it is prepared and no swipe or settle animation is
     * running.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false
        if (!isDragging && !isAnimating) activePlayer?.takeIf { it in preparedPlayers }?.start()
        handler.post(progressTask)
    }

    /**
     * Only prepared players are paused here; a player still preparing sees isPaused in its
     * prepared listener and does not start.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
        activePlayer?.takeIf { it in preparedPlayers }?.pause()
        standbyPlayer?.takeIf { it in preparedPlayers }?.pause()
        handler.removeCallbacks(progressTask)
    }

    /**
     * Stops the progress loop before releasing, so no queued tick queries a released player.
     */
    override fun onDestroy() {
        handler.removeCallbacks(progressTask)
        releasePlayer(activePlayer)
        releasePlayer(standbyPlayer)
        activePlayer = null
        standbyPlayer = null
        CxShortVideoPlayerNative.unbind(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Lets content draw under a transparent status bar with stable insets; addCloseButton adds the
     * status bar height to its top margin to compensate.
     */
    private fun configureWindow() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.BLACK
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * Reads loop, muted, initialIndex and an items array, and a missing array gives an empty list.
     * Items that are not objects or have an empty url are skipped, and missing user fields fall
     * back to defaults. Malformed JSON makes the JSONObject constructor throw.
     */
    private fun parseOptions(optionsJson: String) {
        val json = JSONObject(optionsJson)
        val items = json.optJSONArray("items") ?: JSONArray()
        loop = json.optBoolean("loop", false)
        muted = json.optBoolean("muted", false)
        currentIndex = json.optInt("initialIndex", 0)
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val url = item.optString("url", "")
            if (url.isEmpty()) continue
            val user = item.optJSONObject("user") ?: JSONObject()
            // has alone is not enough: an explicit JSON null must also give a null isPortrait
            // rather than false.
            val hasIsPortrait = item.has("isPortrait") && !item.isNull("isPortrait")
            videos.add(
                VideoItem(
                    url,
                    user.optString("name", "匿名用户"),
                    user.optString("avatar", ""),
                    user.optBoolean("isFollowed", false),
                    user.optBoolean("isOwn", false),
                    item.optDouble("width", 0.0),
                    item.optDouble("height", 0.0),
                    if (hasIsPortrait) item.optBoolean("isPortrait") else null,
                    item.optString("content", ""),
                    item.optBoolean("liked", false),
                    item.optInt("likeCount", 0),
                    item.optInt("commentCount", 0)
                )
            )
        }
        // initialIndex is clamped to the filtered list, so 7 with 3 kept items becomes 2 and -1
        // becomes 0. With no items it stays unclamped, and onCreate then finishes.
        if (videos.isNotEmpty()) {
            currentIndex = min(max(currentIndex, 0), videos.size - 1)
        }
    }

    /**
     * Adds children back to front: both texture views, then both overlays, then the shared close
     * button and progress bar. Every overlay therefore draws above both videos, and the global
     * controls draw above everything.
     */
    private fun buildLayout() {
        root = FrameLayout(this)
        root.clipChildren = true
        root.setBackgroundColor(Color.BLACK)
        setContentView(root)

        activeTextureView = createTextureView()
        standbyTextureView = createTextureView()
        standbyTextureView.visibility = View.GONE
        root.addView(activeTextureView, fullScreenParams())
        root.addView(standbyTextureView, fullScreenParams())

        activeOverlay = createVideoOverlay()
        standbyOverlay = createVideoOverlay()
        standbyOverlay.container.visibility = View.GONE
        root.addView(activeOverlay.container, fullScreenParams())
        root.addView(standbyOverlay.container, fullScreenParams())

        globalOverlay = FrameLayout(this)
        root.addView(globalOverlay, fullScreenParams())
        addCloseButton()
        addProgress()
    }

    private fun createTextureView(): TextureView {
        val textureView = TextureView(this)
        textureView.isOpaque = true
        // The listener captures textureView and compares it with the current active and standby
        // fields when the surface arrives, because a committed swipe may have swapped their roles
        // since the view was created.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // Start any playback that was deferred until this surface became available
                handler.post {
                    // The isInitialized checks avoid reading the lateinit fields before
                    // buildLayout has set them.
                    if (::activeTextureView.isInitialized && activeTextureView === textureView) {
                        pendingActiveItem?.let {
                            // Passing activePlayer as oldPlayer lets preparePlayer release
                            // whatever player was kept while the surface was unavailable.
                            activePlayer = preparePlayer(activeTextureView, activePlayer, it, true, true)
                        }
                    } else if (::standbyTextureView.isInitialized && standbyTextureView === textureView) {
                        pendingStandbyItem?.let {
                            standbyPlayer = preparePlayer(standbyTextureView, standbyPlayer, it, true, false)
                        }
                    }
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        return textureView
    }

    private fun fullScreenParams(): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    /**
     * Placed below the status bar because configureWindow lets content extend under it.
     */
    private fun addCloseButton() {
        closeView = ActionIconView(this, ICON_BACK).apply {
            setOnClickListener { finish() }
        }
        val params = FrameLayout.LayoutParams(dp(32), dp(32)).apply {
            gravity = Gravity.TOP or Gravity.LEFT
            leftMargin = dp(12)
            topMargin = getStatusBarHeight() + dp(10)
        }
        globalOverlay.addView(closeView, params)
    }

    /**
     * A 2dp track across the bottom, with a white bar above it whose width setProgressWidth
     * updates; the bar starts at width 0.
     */
    private fun addProgress() {
        progressBg = View(this).apply { setBackgroundColor(Color.parseColor("#44FFFFFF")) }
        val progressBgParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(2)).apply {
            gravity = Gravity.BOTTOM
        }
        globalOverlay.addView(progressBg, progressBgParams)

        progressBar = View(this).apply { setBackgroundColor(Color.WHITE) }
        val progressBarParams = FrameLayout.LayoutParams(0, dp(2)).apply {
            gravity = Gravity.BOTTOM or Gravity.LEFT
        }
        globalOverlay.addView(progressBar, progressBarParams)
    }

    /**
     * Builds one page's chrome: a 58dp right column holding the avatar with its follow badge,
     * like, comment and two empty slots, plus a bottom caption panel with username, two-line
     * content and an expand label. Nothing is bound to an item here; updateOverlay fills the
     * views.
     */
    private fun createVideoOverlay(): VideoOverlay {
        val container = FrameLayout(this)

        val rightPanel = LinearLayout(this)
        rightPanel.orientation = LinearLayout.VERTICAL
        rightPanel.gravity = Gravity.CENTER_HORIZONTAL
        container.addView(rightPanel, FrameLayout.LayoutParams(dp(58), FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.RIGHT or Gravity.BOTTOM
            rightMargin = dp(0)
            bottomMargin = dp(44)
        })

        val avatarWrap = FrameLayout(this)
        rightPanel.addView(avatarWrap, LinearLayout.LayoutParams(dp(50), dp(56)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        val avatarView = AvatarView(this)
        avatarWrap.addView(avatarView, FrameLayout.LayoutParams(dp(46), dp(46)).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        })
        val followView = TextView(this).apply {
            text = "+"
            textSize = 15.0f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = ovalDrawable(Color.parseColor("#FF2D55"))
        }
        // The 46dp avatar sits at the top of the 56dp wrap and the 22dp badge at its bottom, so
        // the badge overlaps the avatar's lower edge by 12dp.
        avatarWrap.addView(followView, FrameLayout.LayoutParams(dp(22), dp(22)).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        })

        val likeView = actionItem()
        val heartView = ActionIconView(this, ICON_HEART)
        val likeCountView = actionCount()
        likeView.addView(heartView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(35)))
        likeView.addView(likeCountView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)))
        rightPanel.addView(likeView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)).apply {
            topMargin = dp(12)
        })

        val commentView = actionItem()
        val commentIconView = ActionIconView(this, ICON_COMMENT)
        val commentCountView = actionCount()
        commentView.addView(commentIconView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34)))
        commentView.addView(commentCountView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(21)))
        rightPanel.addView(commentView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)).apply {
            topMargin = dp(12)
        })

        // Two empty 58dp slots with 8dp top margins add 132dp to the bottom of the column, which
        // raises the visible actions by that much.
        addReservedActionSpace(rightPanel)
        addReservedActionSpace(rightPanel)

        val bottomPanel = FrameLayout(this)
        // Collapsed panel params; renderOverlayText replaces them when the caption is toggled.
        container.addView(bottomPanel, bottomInfoParams(false))
        val usernameView = TextView(this).apply {
            textSize = 19.0f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            setShadowLayer(6.0f, 0.0f, 2.0f, Color.BLACK)
        }
        bottomPanel.addView(usernameView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30)).apply {
            gravity = Gravity.TOP
        })
        val contentView = TextView(this).apply {
            textSize = 15.0f
            setTextColor(Color.WHITE)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setShadowLayer(6.0f, 0.0f, 2.0f, Color.BLACK)
        }
        // 44dp holds the two collapsed lines, and the 32dp top margin places them below the 30dp
        // username row.
        bottomPanel.addView(contentView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)).apply {
            gravity = Gravity.TOP
            topMargin = dp(32)
        })
        val expandView = TextView(this).apply {
            text = "展开"
            textSize = 15.0f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setShadowLayer(6.0f, 0.0f, 2.0f, Color.BLACK)
            visibility = View.GONE
        }
        bottomPanel.addView(expandView, FrameLayout.LayoutParams(dp(58), dp(28)).apply {
            gravity = Gravity.BOTTOM or Gravity.RIGHT
        })

        val overlay = VideoOverlay(
            container, rightPanel, avatarView, followView,
            heartView, likeCountView, commentIconView, commentCountView,
            bottomPanel, usernameView, contentView, expandView
        )
        // The listener captures this overlay object, so it keeps working after the overlays swap
        // roles.
        expandView.setOnClickListener {
            overlay.expanded = !overlay.expanded
            renderOverlayText(overlay)
        }
        return overlay
    }

    private fun addReservedActionSpace(panel: LinearLayout) {
        panel.addView(Space(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)).apply {
            topMargin = dp(8)
        })
    }

    private fun actionItem(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    private fun actionCount(): TextView {
        return TextView(this).apply {
            textSize = 13.0f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setShadowLayer(6.0f, 0.0f, 2.0f, Color.BLACK)
        }
    }

    /**
     * Every touch on root goes to both the detector and handleDrag, and the listener returns true
     * so root keeps receiving the rest of the gesture.
     */
    private fun setupGesture() {
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            // Toggles play and pause on the active player, ignored during a swipe and for an
            // unprepared player. A confirmed single tap waits out the double-tap timeout before it
            // fires.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (isDragging || isAnimating) return true
                activePlayer?.takeIf { it in preparedPlayers }?.let {
                    if (it.isPlaying) it.pause() else it.start()
                }
                return true
            }
        })
        root.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            handleDrag(event)
            true
        }
    }

    /**
     * Tracks one vertical swipe. DOWN records the start and a fresh VelocityTracker, MOVE waits
     * for a clear vertical motion and then begins a drag and follows the finger, and UP or CANCEL
     * lets finishDrag settle the pages.
     */
    private fun handleDrag(event: MotionEvent) {
        if (isAnimating) return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                isDragging = false
                dragDirection = 0
                dragTargetIndex = -1
                // Recycles any tracker left from an earlier gesture before obtaining a new one.
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain()?.also { it.addMovement(event) }
            }

            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                if (!isDragging) {
                    // A drag starts only after 12dp of vertical travel that also exceeds
                    // horizontal travel. On a density-2 screen, 12dp is 24px, so dx 20 and dy -30
                    // start a drag toward the next item.
                    if (abs(dy) < dp(12) || abs(dy) <= abs(dx)) return
                    // Swiping up moves to the next item, swiping down to the previous one
                    val direction = if (dy < 0) 1 else -1
                    val targetIndex = resolveTargetIndex(direction)
                    // With no neighbour (an end of the list without loop) nothing moves, and the
                    // check repeats on each later MOVE.
                    if (targetIndex < 0) return
                    beginDrag(direction, targetIndex)
                }
                // Once the direction is fixed, the clamp lets the page move only toward the target
                // and never past one page height.
                applyDragOffset(clampDragOffset(dy))
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                velocityTracker?.addMovement(event)
                if (isDragging) {
                    velocityTracker?.computeCurrentVelocity(1000)
                    // Velocity in px/s after computeCurrentVelocity(1000); negative means upward.
                    val velocityY = velocityTracker?.yVelocity ?: 0.0f
                    // The active texture's translation still holds the offset applied on the last
                    // MOVE.
                    finishDrag(shouldCommitDrag(activeTextureView.translationY, velocityY), velocityY)
                }
                velocityTracker?.recycle()
                velocityTracker = null
            }
        }
    }

    /**
     * Places the standby page one page height below for next or above for previous, binds its
     * overlay and prepares its player with autoplay, so the target video can play while being
     * dragged in.
     */
    private fun beginDrag(direction: Int, targetIndex: Int) {
        isDragging = true
        dragDirection = direction
        dragTargetIndex = targetIndex
        standbyTextureView.visibility = View.VISIBLE
        standbyOverlay.container.visibility = View.VISIBLE
        standbyTextureView.translationY = direction * pageHeight().toFloat()
        standbyOverlay.container.translationY = standbyTextureView.translationY
        updateOverlay(standbyOverlay, videos[targetIndex])
        standbyPlayer = preparePlayer(standbyTextureView, standbyPlayer, videos[targetIndex], true, false)
    }

    /**
     * For direction 1 the offset stays in [-height, 0], for -1 in [0, height]. With height 2000,
     * dragging down 300px while going to the next item yields 0.
     */
    private fun clampDragOffset(offset: Float): Float {
        val height = pageHeight().toFloat()
        return if (dragDirection > 0) min(0.0f, max(offset, -height)) else max(0.0f, min(offset, height))
    }

    /**
     * The standby page stays exactly one page height from the active one, so both move as a single
     * strip.
     */
    private fun applyDragOffset(offset: Float) {
        val height = pageHeight().toFloat()
        activeTextureView.translationY = offset
        activeOverlay.container.translationY = offset
        standbyTextureView.translationY = offset + dragDirection * height
        standbyOverlay.container.translationY = standbyTextureView.translationY
    }

    /**
     * Commits when the page moved more than 22% of its height or the fling exceeds 850 px/s in the
     * drag's direction. With height 2000, that means more than 440px, or a fling faster than 850
     * px/s upward when going to the next item.
     */
    private fun shouldCommitDrag(offset: Float, velocityY: Float): Boolean {
        val height = pageHeight().toFloat()
        val distanceCommit = abs(offset) > height * 0.22f
        val velocityCommit = if (dragDirection > 0) velocityY < -850.0f else velocityY > 850.0f
        return distanceCommit || velocityCommit
    }

    /**
     * On commit the active page slides a full height out the opposite way and the standby page to
     * 0; on cancel both return to their starting places. The end action is attached only to the
     * standby overlay's animation, and all four animations share one duration.
     */
    private fun finishDrag(commit: Boolean, velocityY: Float) {
        val height = pageHeight().toFloat()
        val activeTarget = if (commit) -dragDirection * height else 0.0f
        val standbyTarget = if (commit) 0.0f else dragDirection * height
        val duration = transitionDuration(activeTextureView.translationY, activeTarget, velocityY)
        // Set before the animations start, so touches and taps are ignored until clearDragState
        // runs from the end action.
        isAnimating = true
        activeTextureView.animate().translationY(activeTarget).setDuration(duration).start()
        activeOverlay.container.animate().translationY(activeTarget).setDuration(duration).start()
        standbyTextureView.animate().translationY(standbyTarget).setDuration(duration).start()
        standbyOverlay.container.animate()
            .translationY(standbyTarget)
            .setDuration(duration)
            .withEndAction {
                if (commit) completeCommittedDrag() else cancelDrag()
            }
            .start()
    }

    /**
     * Releases the old active player first. The standby player, already prepared or preparing on
     * the now-visible texture, becomes the active player without restarting.
     */
    private fun completeCommittedDrag() {
        releasePlayer(activePlayer)
        // Swap the active and standby views so the standby page becomes the visible one
        val oldActiveTextureView = activeTextureView
        activeTextureView = standbyTextureView
        standbyTextureView = oldActiveTextureView

        val oldActiveOverlay = activeOverlay
        activeOverlay = standbyOverlay
        standbyOverlay = oldActiveOverlay

        activePlayer = standbyPlayer
        standbyPlayer = null
        // dragTargetIndex is still valid here; clearDragState resets it only at the end.
        currentIndex = dragTargetIndex
        activeTextureView.translationY = 0.0f
        activeOverlay.container.translationY = 0.0f
        // The hidden standby page is reset to 0 and made GONE, and beginDrag places it again on
        // the next swipe.
        standbyTextureView.translationY = 0.0f
        standbyOverlay.container.translationY = 0.0f
        standbyTextureView.visibility = View.GONE
        standbyOverlay.container.visibility = View.GONE
        // Cleared so a deferred standby request cannot later start a player on the page that is
        // now hidden.
        pendingStandbyItem = null
        // Refreshes the bar at once for the new active player instead of waiting up to 160 ms.
        updateProgress()
        clearDragState()
    }

    /**
     * Drops the standby player and its pending item and returns both pages to rest. It is reached
     * from a cancelled swipe, from the standby player's error listener and from a failed standby
     * setup in preparePlayer.
     */
    private fun cancelDrag() {
        releasePlayer(standbyPlayer)
        standbyPlayer = null
        pendingStandbyItem = null
        activeTextureView.translationY = 0.0f
        activeOverlay.container.translationY = 0.0f
        standbyTextureView.translationY = 0.0f
        standbyOverlay.container.translationY = 0.0f
        standbyTextureView.visibility = View.GONE
        standbyOverlay.container.visibility = View.GONE
        clearDragState()
    }

    private fun clearDragState() {
        isDragging = false
        isAnimating = false
        dragDirection = 0
        dragTargetIndex = -1
    }

    /**
     * Time to cover the remaining distance at the fling speed, with the speed floored at 900 px/s
     * and the result clamped to 120–260 ms. 1500px at 3000 px/s gives 500 ms, clamped to 260, and
     * 100px gives 111 ms, raised to 120.
     */
    private fun transitionDuration(from: Float, to: Float, velocityY: Float): Long {
        val distance = abs(to - from)
        val velocity = max(abs(velocityY), 900.0f)
        val duration = (distance / velocity * 1000).toLong()
        return min(max(duration, 120L), 260L)
    }

    /**
     * Shows the item at index without animation: it discards any standby player, resets both pages
     * to rest and rebinds the active overlay and player. Out-of-range indexes are ignored, and
     * only onCreate calls it.
     */
    private fun playAt(index: Int) {
        if (index < 0 || index >= videos.size) return
        currentIndex = index
        releasePlayer(standbyPlayer)
        standbyPlayer = null
        pendingStandbyItem = null
        standbyTextureView.visibility = View.GONE
        standbyOverlay.container.visibility = View.GONE
        activeTextureView.translationY = 0.0f
        activeOverlay.container.translationY = 0.0f
        standbyTextureView.translationY = 0.0f
        standbyOverlay.container.translationY = 0.0f
        val item = videos[currentIndex]
        updateOverlay(activeOverlay, item)
        activePlayer = preparePlayer(activeTextureView, activePlayer, item, true, true)
    }

    /**
     * Returns the player the caller must store. That is oldPlayer unchanged when the surface is
     * not ready and the item is parked, a new preparing player on success, or null when the
     * surface texture is missing or setup throws. oldPlayer is released only once the surface is
     * ready.
     */
    private fun preparePlayer(targetTextureView: TextureView, oldPlayer: MediaPlayer?, item: VideoItem, autoPlay: Boolean, isActive: Boolean): MediaPlayer? {
        if (!targetTextureView.isAvailable) {
            // Remember the item so playback starts once the surface is ready
            if (isActive) pendingActiveItem = item else pendingStandbyItem = item
            // Sizes the view from the item's declared width and height, so it has its shape before
            // the decoder reports real dimensions.
            applyVideoLayout(targetTextureView, item, 0, 0)
            return oldPlayer
        }

        releasePlayer(oldPlayer)
        val surfaceTexture = targetTextureView.surfaceTexture ?: return null
        val player = MediaPlayer()
        try {
            applyVideoLayout(targetTextureView, item, 0, 0)
            val surface = Surface(surfaceTexture)
            player.setSurface(surface)
            surface.release()
            player.setDataSource(this, Uri.parse(item.url))
            // Callbacks arrive on the main looper because the player is created on the main
            // thread.
            player.setOnPreparedListener { mp ->
                preparedPlayers.add(mp)
                // Looping is always on, so a video repeats until the user swipes away.
                mp.isLooping = true
                if (muted) mp.setVolume(0.0f, 0.0f)
                // Lays the view out again with the decoder's real size, which overrides item.width
                // and item.height.
                applyVideoLayout(targetTextureView, item, mp.videoWidth, mp.videoHeight)
                // A screen in the background starts the video when it resumes.
                if (autoPlay && !isPaused) mp.start()
                if (isActive) updateProgress()
            }
            player.setOnVideoSizeChangedListener { _, width, height ->
                applyVideoLayout(targetTextureView, item, width, height)
            }
            // Returning true marks the error as handled, so no completion callback follows. Only a
            // failing standby player cancels the swipe; an error on the active player leaves the
            // page as it is.
            player.setOnErrorListener { mp, _, _ ->
                if (mp === standbyPlayer) cancelDrag()
                true
            }
            // Clears the parked item only once a player exists, so a later surface callback does
            // not prepare it a second time.
            if (isActive) pendingActiveItem = null else pendingStandbyItem = null
            player.prepareAsync()
            return player
        } catch (e: Exception) {
            releasePlayer(player)
            // A failed standby setup ends the swipe, while a failed active setup leaves the active
            // page with no player.
            if (!isActive) cancelDrag()
            return null
        }
    }

    /**
     * Accepts null. Listeners are removed before stop so no callback fires during teardown, and
     * stop and release sit in separate try blocks so release still runs when stop throws in a
     * state that disallows it.
     */
    private fun releasePlayer(player: MediaPlayer?) {
        preparedPlayers.remove(player)
        try {
            player?.setOnPreparedListener(null)
            player?.setOnVideoSizeChangedListener(null)
            player?.setOnErrorListener(null)
            player?.stop()
        } catch (e: Exception) {
        }
        try {
            player?.release()
        } catch (e: Exception) {
        }
    }

    /**
     * Sizes the TextureView: landscape fits the screen width, portrait covers the whole screen and
     * crops the overflowing axis, and centred gravity keeps the crop symmetric. A real decoder
     * size wins over the item's dimensions, and with neither the view fills the parent.
     */
    private fun applyVideoLayout(targetTextureView: TextureView, item: VideoItem, nativeWidth: Int, nativeHeight: Int) {
        // Takes the larger of the root and display sizes, so a root not yet measured (size 0)
        // still gives screen dimensions.
        val screenWidth = max(root.width, resources.displayMetrics.widthPixels)
        val screenHeight = max(root.height, resources.displayMetrics.heightPixels)
        val videoWidth = if (nativeWidth > 0) nativeWidth.toDouble() else item.width
        val videoHeight = if (nativeHeight > 0) nativeHeight.toDouble() else item.height
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        if (videoWidth <= 0.0 || videoHeight <= 0.0) {
            targetTextureView.layoutParams = params
            return
        }
        val aspectRatio = videoWidth / videoHeight
        // A video counts as portrait only when it is not wider than tall and isPortrait is not
        // explicitly false; a square video is portrait.
        val isPortrait = item.isPortrait != false && videoWidth <= videoHeight
        if (!isPortrait) {
            // Landscape: fit to width
            params.width = screenWidth
            // Height never drops below 120dp; a 1080px screen with a 16:9 video gives 607px.
            params.height = max(dp(120), (screenWidth / aspectRatio).toInt())
        } else {
            // Portrait: cover the whole screen
            val screenRatio = screenWidth.toDouble() / max(screenHeight, 1)
            // With a 1080 by 2400 screen (ratio 0.45) and a 9:16 video (0.5625), the video is
            // relatively wider, so the height is 2400 and the width 1350, cropping 135px per side.
            if (aspectRatio > screenRatio) {
                params.height = screenHeight
                params.width = (screenHeight * aspectRatio).toInt()
            } else {
                params.width = screenWidth
                params.height = (screenWidth / aspectRatio).toInt()
                // In this branch the width-fitted height can only fall short of the screen through
                // integer truncation; it then switches to fitting the height.
                if (params.height < screenHeight) {
                    params.height = screenHeight
                    params.width = (screenHeight * aspectRatio).toInt()
                }
            }
        }
        targetTextureView.layoutParams = params
    }

    /**
     * Binds an item to an overlay: it collapses the caption, hides the follow badge for the user's
     * own or already-followed accounts, and starts the avatar load, which first clears the old
     * picture.
     */
    private fun updateOverlay(overlay: VideoOverlay, item: VideoItem) {
        overlay.item = item
        overlay.expanded = false
        overlay.usernameView.text = "@" + if (item.username.isEmpty()) "匿名用户" else item.username
        overlay.likeIconView.setTintColor(if (item.liked) Color.parseColor("#FF2D55") else Color.WHITE)
        overlay.likeCountView.text = formatCount(item.likeCount)
        overlay.commentCountView.text = formatCount(item.commentCount)
        overlay.followView.visibility = if (item.isOwn || item.isFollowed) View.GONE else View.VISIBLE
        renderOverlayText(overlay)
        loadAvatar(overlay, item.avatar)
    }

    /**
     * Expanded, the content fills a taller bottom panel and leaves 30dp beneath it for the label.
     * Collapsed, it keeps two ellipsized lines and reserves 56dp on the right for the label.
     */
    private fun renderOverlayText(overlay: VideoOverlay) {
        val item = overlay.item ?: return
        val canExpand = shouldShowExpand(item.content)
        overlay.contentView.text = item.content
        overlay.contentView.maxLines = if (overlay.expanded) Int.MAX_VALUE else 2
        overlay.contentView.ellipsize = if (overlay.expanded) null else TextUtils.TruncateAt.END
        overlay.expandView.visibility = if (canExpand) View.VISIBLE else View.GONE
        overlay.expandView.text = if (overlay.expanded) "收起" else "展开"
        overlay.bottomPanel.layoutParams = bottomInfoParams(overlay.expanded)
        val contentParams = overlay.contentView.layoutParams as FrameLayout.LayoutParams
        contentParams.height = if (overlay.expanded) FrameLayout.LayoutParams.MATCH_PARENT else dp(44)
        contentParams.rightMargin = if (canExpand && !overlay.expanded) dp(56) else 0
        contentParams.bottomMargin = if (canExpand && overlay.expanded) dp(30) else 0
        overlay.contentView.layoutParams = contentParams
    }

    /**
     * Based on character count, not measured width: more than 34 characters or any newline shows
     * the label, even if the text would fit.
     */
    private fun shouldShowExpand(content: String): Boolean {
        return content.length > 34 || content.contains('\n')
    }

    private fun bottomInfoParams(expanded: Boolean): FrameLayout.LayoutParams {
        // Expanded height is the page height minus the status bar and 96dp, clamped to 180–310dp;
        // collapsed height is 88dp. A 2400px page at density 3 with a 72px bar gives 2040px,
        // clamped to 930px.
        val height = if (expanded) min(max(pageHeight().toInt() - getStatusBarHeight() - dp(96), dp(180)), dp(310)) else dp(88)
        return FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height).apply {
            gravity = Gravity.BOTTOM or Gravity.LEFT
            leftMargin = dp(16)
            rightMargin = dp(78)
            bottomMargin = dp(10)
        }
    }

    /**
     * Supports http and https URLs, file URIs and plain file paths, decoding on a new thread and
     * posting the bitmap back to the main thread; any failure leaves the grey placeholder. The
     * token check drops a result if the overlay has been rebound to another item meanwhile,
     * including after a page swap.
     */
    private fun loadAvatar(overlay: VideoOverlay, avatarUrl: String) {
        overlay.avatarLoadToken += 1
        val token = overlay.avatarLoadToken
        val url = avatarUrl.trim()
        // Clears the avatar at once, so the previous item's picture never shows beside the new
        // item.
        overlay.avatarView.setAvatarBitmap(null)
        if (url.isEmpty()) return
        Thread {
            var bitmap: Bitmap? = null
            try {
                when {
                    url.startsWith("http://") || url.startsWith("https://") -> {
                        val connection = URL(url).openConnection() as HttpURLConnection
                        // 8 s connect and read timeouts bound how long a worker thread can block
                        // on the network.
                        connection.connectTimeout = 8000
                        connection.readTimeout = 8000
                        connection.instanceFollowRedirects = true
                        // use closes the stream even if decoding throws, and decodeStream returns
                        // null for data it cannot decode.
                        connection.inputStream.use { stream ->
                            bitmap = BitmapFactory.decodeStream(stream)
                        }
                    }

                    url.startsWith("file://") -> {
                        val path = Uri.parse(url).path ?: ""
                        bitmap = BitmapFactory.decodeFile(path)
                    }

                    else -> {
                        val file = File(url)
                        if (file.exists()) bitmap = BitmapFactory.decodeFile(url)
                    }
                }
            } catch (e: Exception) {
            }
            val result = bitmap
            handler.post {
                if (token == overlay.avatarLoadToken) {
                    overlay.avatarView.setAvatarBitmap(result)
                }
            }
        }.start()
    }

    /**
     * Returns the neighbour index in the given direction, wrapping only when loop is on, or -1
     * when there is none. With 3 items at index 2, direction 1 gives 0 with loop and -1 without;
     * with one item and loop, the target is the current index.
     */
    private fun resolveTargetIndex(direction: Int): Int {
        if (direction > 0) {
            return if (currentIndex < videos.size - 1) currentIndex + 1 else if (loop && videos.isNotEmpty()) 0 else -1
        }
        return if (currentIndex > 0) currentIndex - 1 else if (loop && videos.isNotEmpty()) videos.size - 1 else -1
    }

    /**
     * duration and currentPosition can throw in some player states. That is treated as 0, which
     * draws an empty bar, and so is a player still preparing, which asking would put in its error
     * state.
     */
    private fun updateProgress() {
        val player = activePlayer ?: return
        val duration = try { if (player in preparedPlayers) player.duration else 0 } catch (e: Exception) { 0 }
        if (duration <= 0) {
            setProgressWidth(0.0f)
            return
        }
        val position = try { player.currentPosition } catch (e: Exception) { 0 }
        // 15000 ms into a 60000 ms video gives a ratio of 0.25.
        setProgressWidth(position.toFloat() / duration.toFloat())
    }

    /**
     * Clamps the ratio to 0..1 and scales it by the display width, not the root width.
     */
    private fun setProgressWidth(ratio: Float) {
        val width = (resources.displayMetrics.widthPixels * min(max(ratio, 0.0f), 1.0f)).toInt()
        val params = progressBar.layoutParams as FrameLayout.LayoutParams
        params.width = width
        progressBar.layoutParams = params
    }

    private fun ovalDrawable(color: Int): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.OVAL
        drawable.setColor(color)
        return drawable
    }

    private fun formatCount(count: Int): String {
        // Counts of 10000 or more show one decimal in units of ten thousand, so 12345 shows 1.2
        // followed by the unit character. String.format uses the default locale, so the decimal
        // separator can vary.
        if (count >= 10000) return String.format("%.1f万", count / 10000.0f)
        return count.toString()
    }

    /**
     * Uses display height while root is unmeasured, and the larger of the two even after layout.
     */
    private fun pageHeight(): Int {
        return max(root.height, resources.displayMetrics.heightPixels)
    }

    /**
     * Looks up the platform status bar dimension by name and falls back to 24dp when the resource
     * is not found.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else dp(24)
    }

    private fun dp(value: Int): Int {
        // Rounds to the nearest pixel: 12dp at density 2.625 gives 31.5 + 0.5, which truncates to
        // 32.
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Icon type values passed to ActionIconView.
     */
    companion object {
        private const val ICON_BACK = 0
        private const val ICON_HEART = 1
        private const val ICON_COMMENT = 2
    }
}
