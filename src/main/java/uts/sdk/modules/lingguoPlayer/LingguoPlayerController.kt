/*
 * Wraps a TXVodPlayer and its TXCloudVideoView in a FrameLayout and runs one playback session at a
 * time, tracked by the integer field state and the counter sessionGen. Most public calls go through
 * runOnMain so that state changes happen on the main thread. playSource either starts the player
 * at once or waits up to 15 s for licence readiness; startNow then builds a fresh player whose
 * listener is bound to that session's number, so events from older sessions or players are
 * dropped. Audio focus is requested from and given back to LingguoPlayerRuntime around start,
 * resume, pause, mute and stop, and ducking lowers the player's playout volume. Callbacks report
 * states as strings, progress in milliseconds, and errors as a code plus a message.
 */
package uts.sdk.modules.lingguoPlayer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Outline
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXVodPlayConfig
import com.tencent.rtmp.TXVodPlayer
import com.tencent.rtmp.ui.TXCloudVideoView

@SuppressLint("ViewConstructor")
class LingguoPlayerController(context: Context) : FrameLayout(context) {

  /**
   * The player and licence init receive the application context; only the views are built with the
   * given context.
   */
  private val appCtx = context.applicationContext
  private val cloudView = TXCloudVideoView(context)
  internal val mainHandler = Handler(Looper.getMainLooper())

  internal var player: TXVodPlayer? = null
  internal var onState: ((String) -> Unit)? = null
  internal var onProgress: ((Long, Long) -> Unit)? = null
  internal var onError: ((Long, String) -> Unit)? = null
  /**
   * Incremented for each new source, stop, release and licence timeout; listeners and licence
   * callbacks capture it and ignore their result when it no longer matches.
   */
  internal var sessionGen = 0
  /**
   * licWait is the pending timeout Runnable and licToken the handle returned by ensureInit, where
   * 0 means no request is outstanding.
   */
  internal var licWait: Runnable? = null
  internal var licToken = 0L
  /**
   * Decides what PLAY_BEGIN does: when true the state moves to PLAYING, and when false the
   * listener pauses the player again.
   */
  internal var shouldPlay = false
  internal var released = false
  internal var ducked = false
  private var muted = false
  internal var cornerPx = 0f

  /**
   * State codes are stored only in the field state; a controller starts in IDLE and ends in RELEASED.
   */
  private val IDLE = 0
  private val WAITING_LICENSE = 1
  private val PREPARING = 2
  internal val PLAYING = 3
  internal val PAUSED = 4
  internal val COMPLETED = 5
  internal val ERROR = 6
  private val STOPPED = 7
  private val RELEASED = 8
  internal var state = IDLE

  private var curMediaId = ""
  private var curUrl = ""
  // The source key of the current session; setDataSource changes curUrl but not this.
  private var sessionKey = ""
  private var playRate = 1.0f

  /**
   * Off the main thread the action is posted and runs later, so state may not have changed yet
   * when a public setter returns.
   */
  internal fun runOnMain(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
  }

  /**
   * NaN, infinite, zero or negative rates become 1.0; 3.0 is clamped to 2.0 and 0.5 to 0.75.
   */
  private fun sanitizeRate(rate: Float): Float {
    if (rate.isNaN() || rate.isInfinite() || rate <= 0f) {
      return 1.0f
    }
    return rate.coerceIn(0.75f, 2.0f)
  }

  private fun applyRate() {
    try {
      player?.setRate(playRate)
    } catch (e: Throwable) {
      Log.w("LGPlayer", "setRate failed: $e")
    }
  }

  /**
   * The rate is stored even with no player, and startNow and resumeWithFocus apply it again later.
   */
  fun setRate(rate: Float) {
    runOnMain {
      playRate = sanitizeRate(rate)
      applyRate()
    }
  }

  init {
    addView(cloudView, ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ))
    // Registered here and unregistered only in release.
    LingguoPlayerRuntime.register(this)
  }

  fun setCallbacks(
    state: (String) -> Unit,
    progress: (Long, Long) -> Unit,
    error: (Long, String) -> Unit
  ) {
    this.onState = state
    this.onProgress = progress
    this.onError = error
  }

  // 脱离窗口后 300ms 内未重新 attach 则兜底暂停断音；重新 attach 时取消。
  private val detachPauseCheck = Runnable {
    if (!isAttachedToWindow && !released) {
      Log.i("LGPlayer", "detached>300ms -> pauseExternal (兜底断音)")
      pauseExternal()
    }
  }

  /**
   * Waits 300 ms before pausing so that a quick detach and re-attach keeps playing.
   */
  override fun onDetachedFromWindow() {
    if (!released) {
      mainHandler.removeCallbacks(detachPauseCheck)
      mainHandler.postDelayed(detachPauseCheck, 300)
    }
    super.onDetachedFromWindow()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    mainHandler.removeCallbacks(detachPauseCheck)
  }

  /**
   * Examples: mediaId null and url "u" give "u|u", while mediaId "m" gives "m|u", so the same url
   * with different ids counts as a different source.
   */
  private fun sourceKey(mediaId: String?, url: String): String =
    "${if (mediaId.isNullOrEmpty()) url else mediaId}|$url"

  /**
   * The listener is cleared and player is nulled, so any event from this player that is still
   * queued fails the p !== player check in makeListener.
   */
  internal fun teardownPlayer() {
    player?.let {
      it.setVodListener(null)
      it.stopPlay(true)
      try { it.setPlayerView(null as TXCloudVideoView?) } catch (e: Throwable) {}
    }
    player = null
  }

  /**
   * Muting clears ducking and gives up focus. Unmuting while playing or preparing asks for focus
   * again, and a refusal pauses the player and reports an error.
   */
  fun setMuted(m: Boolean) {
    runOnMain {
      muted = m
      if (m) {
        ducked = false
        player?.setMute(true)
        LingguoPlayerRuntime.abandonFocus(this)
      } else {
        if (player != null && (state == PLAYING || state == PREPARING)) {
          if (!LingguoPlayerRuntime.requestFocus(this)) {
            shouldPlay = false
            player?.pause()
            state = PAUSED
            onState?.invoke("paused")
            onError?.invoke(0L, "audiofocus denied")
            return@runOnMain
          }
        }
        applyVolume()
      }
    }
  }

  fun setCornerRadius(rpx: Long) {
    runOnMain {
      val w = resources.displayMetrics.widthPixels.toFloat()
      // Converts rpx on a 750-wide scale to screen pixels. For example, 20 rpx on a 1080 px wide
      // screen gives 28.8 px. Zero or negative values turn clipping off.
      val px = if (rpx > 0) rpx.toFloat() * w / 750f else 0f
      cornerPx = px
      if (px > 0f) {
        outlineProvider = object : ViewOutlineProvider() {
          override fun getOutline(view: View, outline: Outline) {
            // cornerPx is read each time the outline is built, so a later radius change only needs
            // invalidateOutline.
            outline.setRoundRect(0, 0, view.width, view.height, cornerPx)
          }
        }
        clipToOutline = true
      } else {
        clipToOutline = false
      }
      invalidateOutline()
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // The outline uses the view's width and height, so it is rebuilt whenever the size changes.
    if (cornerPx > 0f) invalidateOutline()
  }

  /**
   * Only records the source; playback starts through play() or playSource.
   */
  fun setDataSource(mediaId: String?, url: String, cacheKey: String?) {
    runOnMain {
      curMediaId = mediaId ?: ""
      curUrl = url
    }
  }

  private fun applyVolume() {
    // With no player this does nothing; startNow and resumeWithFocus call it again once a player
    // exists.
    val p = player ?: return
    if (muted) {
      p.setMute(true)
    } else {
      p.setMute(false)
      try {
        // 播放器层音量：duck 时压到 20，否则 100。
        p.setAudioPlayoutVolume(if (ducked) 20 else 100)
      } catch (e: Throwable) {
      }
    }
  }

  /**
   * Removes both the timeout Runnable and the outstanding init request, so neither can act on the
   * session afterwards.
   */
  private fun cancelLicenceWait() {
    licWait?.let { mainHandler.removeCallbacks(it) }
    licWait = null
    if (licToken != 0L) {
      LingguoPlayerInit.cancel(licToken)
      licToken = 0L
    }
  }

  // 外部暂停：清 shouldPlay，避免 licence 晚到后自动续播。
  // 等待 licence 时只取消等待；播放中则暂停播放器并放弃音频焦点。
  fun pauseExternal() {
    // This method does not switch to the main thread itself; pause() wraps it in runOnMain.
    when (state) {
      WAITING_LICENSE -> {
        shouldPlay = false
        cancelLicenceWait()
        state = PAUSED
        onState?.invoke("paused")
        return
      }
      PLAYING, PREPARING -> {
        shouldPlay = false
        ducked = false
        player?.pause()
        state = PAUSED
        onState?.invoke("paused")
      }
      // 其余状态：已暂停或未播放，无需处理。
    }
    // Reached for every state except WAITING_LICENSE, including states that were already paused or
    // idle.
    LingguoPlayerRuntime.abandonFocus(this)
  }

  // 移交暂停：暂停播放器并清 shouldPlay / ducked，但不放弃音频焦点。
  fun pauseForHandoff() {
    // A controller waiting for its licence is left as it is: its wait and shouldPlay both stay.
    if (state == PLAYING || state == PREPARING) {
      shouldPlay = false
      ducked = false
      player?.pause()
      state = PAUSED
      onState?.invoke("paused")
    }
  }

  fun onDuck() {
    // While muted, ducking is not recorded, so a later unmute plays at full volume.
    if (muted) return
    // The flag is kept so that applyVolume on a later resume or unmute still uses 20.
    ducked = true
    try { player?.setAudioPlayoutVolume(20) } catch (e: Throwable) {}
  }

  fun onUnduck() {
    ducked = false
    if (!muted) {
      try { player?.setAudioPlayoutVolume(100) } catch (e: Throwable) {}
    }
  }

  fun ownerActivity(): Activity? {
    var c: Context? = context
    // Walks the baseContext chain until it finds an Activity, and returns null when the chain ends
    // without one.
    while (c is ContextWrapper) {
      if (c is Activity) return c
      c = c.baseContext
    }
    return null
  }

  fun playSource(mediaId: String?, url: String, cacheKey: String?) {
    runOnMain {
      if (released) return@runOnMain
      if (url.isEmpty()) {
        onError?.invoke(0L, "empty url")
        return@runOnMain
      }
      val key = sourceKey(mediaId, url)
      val sameSource = key == sessionKey
      // Repeating the active source is ignored, and a paused same source with a live player
      // resumes instead of restarting.
      if (sameSource && (state == PLAYING || state == PREPARING || state == WAITING_LICENSE)) {
        return@runOnMain
      }
      if (sameSource && state == PAUSED && player != null) {
        resumeWithFocus()
        return@runOnMain
      }
      curMediaId = mediaId ?: ""
      curUrl = url
      sessionKey = key
      cancelLicenceWait()
      // The new session number makes callbacks from the previous player and from licence waits
      // stale.
      sessionGen++
      shouldPlay = true
      val gen = sessionGen
      if (LingguoPlayerInit.isReady()) {
        startNow(gen)
      } else {
        state = WAITING_LICENSE
        val waitCb = Runnable {
          // On timeout the session number is bumped as well, so a licence success that arrives
          // late is discarded by the gen check.
          if (released || gen != sessionGen || state != WAITING_LICENSE) return@Runnable
          sessionGen++
          shouldPlay = false
          state = ERROR
          if (licToken != 0L) {
            LingguoPlayerInit.cancel(licToken)
            licToken = 0L
          }
          licWait = null
          onError?.invoke(0L, "licence timeout")
        }
        licWait = waitCb
        mainHandler.postDelayed(waitCb, 15000L)
        licToken = LingguoPlayerInit.ensureInit(appCtx) { ok: Boolean ->
          runOnMain {
            // The licence result is posted to the main thread and applied only if the session is
            // still waiting.
            if (gen != sessionGen || released || state != WAITING_LICENSE) return@runOnMain
            licToken = 0L
            if (ok) {
              startNow(gen)
            } else {
              licWait?.let { mainHandler.removeCallbacks(it) }
              licWait = null
              shouldPlay = false
              state = ERROR
              onError?.invoke(0L, "licence failed")
            }
          }
        }
      }
    }
  }

  internal fun startNow(gen: Int) {
    // Expects to run on the main thread with curUrl already set.
    if (released || gen != sessionGen) return
    licWait?.let { mainHandler.removeCallbacks(it) }
    licWait = null

    teardownPlayer()

    // Focus is requested before a player is built, and a muted controller skips the request. If
    // focus is refused, the session ends in ERROR.
    if (!muted && !LingguoPlayerRuntime.requestFocus(this)) {
      shouldPlay = false
      state = ERROR
      onError?.invoke(0L, "audiofocus denied")
      return
    }

    val p = TXVodPlayer(appCtx)
    // The player's own focus handling is switched off, and focus goes through LingguoPlayerRuntime
    // instead.
    try { p.setRequestAudioFocus(false) } catch (e: Throwable) {}
    val cfg = TXVodPlayConfig()
    // Progress events arrive about every 500 ms as PLAY_EVT_PLAY_PROGRESS.
    cfg.setProgressInterval(500)
    p.setConfig(cfg)
    p.setRenderMode(0)
    p.enableHardwareDecode(true)
    p.setLoop(false)
    p.setPlayerView(cloudView)
    p.setVodListener(makeListener(gen))
    p.setAutoPlay(true)
    player = p
    // Volume is applied before the start, so a muted or ducked controller starts quietly.
    applyVolume()
    state = PREPARING
    val r = p.startVodPlay(curUrl)
    // A nonzero start code tears down the new player, gives back focus and is passed on as the
    // error code.
    if (r != 0) {
      shouldPlay = false
      state = ERROR
      teardownPlayer()
      LingguoPlayerRuntime.abandonFocus(this)
      onError?.invoke(r.toLong(), "startVodPlay=$r")
    } else {
      applyRate()
    }
  }

  private fun makeListener(gen: Int): ITXVodPlayListener = object : ITXVodPlayListener {
    override fun onPlayEvent(p: TXVodPlayer, event: Int, param: Bundle?) {
      runOnMain {
        // 只处理当前会话、当前播放器的事件
        if (released || gen != sessionGen || p !== player) return@runOnMain
        when {
          event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN -> {
            // shouldPlay is false when a pause came before playback began; the player is paused
            // again, and onState is not called because pauseExternal already reported "paused".
            if (shouldPlay) {
              state = PLAYING
              onState?.invoke("playing")
            } else {
              p.pause()
              state = PAUSED
            }
          }
          event == TXLiveConstants.PLAY_EVT_PLAY_PROGRESS -> {
            // A missing bundle reports 0 for both position and duration.
            val pos = param?.getInt(TXLiveConstants.EVT_PLAY_PROGRESS_MS) ?: 0
            val dur = param?.getInt(TXLiveConstants.EVT_PLAY_DURATION_MS) ?: 0
            onProgress?.invoke(pos.toLong(), dur.toLong())
          }
          event == TXLiveConstants.PLAY_EVT_PLAY_END -> {
            state = COMPLETED
            onState?.invoke("completed")
          }
          // Any negative event code counts as an error. The player is kept, so a later playSource
          // with the same source starts a new session.
          event < 0 -> {
            shouldPlay = false
            state = ERROR
            onError?.invoke(event.toLong(), param?.getString(TXLiveConstants.EVT_DESCRIPTION) ?: "")
          }
        }
      }
    }
    override fun onNetStatus(p: TXVodPlayer, status: Bundle?) {}
  }

  fun play() {
    runOnMain {
      if (curUrl.isNotEmpty()) {
        // Goes through playSource's same-source checks, so playing an active source again does
        // nothing.
        playSource(curMediaId, curUrl, null)
      } else {
        onError?.invoke(0L, "no data source")
      }
    }
  }

  fun pause() {
    runOnMain { pauseExternal() }
  }

  fun resume() {
    runOnMain { resumeWithFocus() }
  }

  private fun resumeWithFocus() {
    // With no player the current source is restarted, and with no source nothing happens.
    if (player == null) {
      if (curUrl.isNotEmpty()) playSource(curMediaId, curUrl, null)
      return
    }
    if (!muted && !LingguoPlayerRuntime.requestFocus(this)) {
      shouldPlay = false
      player?.pause()
      state = PAUSED
      onState?.invoke("paused")
      onError?.invoke(0L, "audiofocus denied")
      return
    }
    shouldPlay = true
    player?.resume()
    // PLAYING is set straight away rather than waiting for a player event.
    state = PLAYING
    applyVolume()
    applyRate()
  }

  fun seekTo(ms: Long) {
    // Converts milliseconds to seconds; for example, 1500 ms becomes 1.5 s.
    runOnMain { player?.seek(ms / 1000f) }
  }

  fun stop() {
    runOnMain {
      shouldPlay = false
      // curUrl is kept, so a later play() starts a new session on a new player.
      sessionGen++
      cancelLicenceWait()
      LingguoPlayerRuntime.abandonFocus(this)
      teardownPlayer()
      state = STOPPED
    }
  }

  fun release() {
    runOnMain {
      // Release runs only once. Clearing the handler removes the detach check, the licence timeout
      // and any runOnMain actions this controller posted.
      if (released) return@runOnMain
      released = true
      sessionGen++
      cancelLicenceWait()
      LingguoPlayerRuntime.unregister(this)
      mainHandler.removeCallbacksAndMessages(null)
      // Callbacks are cleared before teardown, so nothing is reported after release.
      onState = null
      onProgress = null
      onError = null
      teardownPlayer()
      try { cloudView.onDestroy() } catch (e: Throwable) {}
      removeAllViews()
      state = RELEASED
    }
  }
}
