/*
 * Stand-in for the player SDK's TXVodPlayer (com.tencent.rtmp, served by no registry here). It is
 * no renderer and decodes nothing: it keeps the player's state and runs a play clock on the main
 * looper. startVodPlay with autoplay, and resume, post PLAY_EVT_PLAY_BEGIN, then PLAY_EVT_PLAY_PROGRESS
 * every progress interval while playing, the position moving by interval x rate. The duration is not
 * known without decoding and is reported as 0, so no PLAY_EVT_PLAY_END is sent.
 */
package com.tencent.rtmp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.tencent.rtmp.ui.TXCloudVideoView

class TXVodPlayer(context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: ITXVodPlayListener? = null
    private var intervalMs = 500
    private var autoPlay = true
    private var playing = false
    private var playSession = 0
    private var positionMs = 0
    private var rate = 1.0f

    private val tick = object : Runnable {
        override fun run() {
            if (!playing) return
            positionMs += (intervalMs * rate).toInt()
            val param = Bundle()
            param.putInt(TXLiveConstants.EVT_PLAY_PROGRESS_MS, positionMs)
            param.putInt(TXLiveConstants.EVT_PLAY_DURATION_MS, 0)
            listener?.onPlayEvent(this@TXVodPlayer, TXLiveConstants.PLAY_EVT_PLAY_PROGRESS, param)
            handler.postDelayed(this, intervalMs.toLong())
        }
    }

    fun setVodListener(listener: ITXVodPlayListener?) {
        this.listener = listener
    }

    fun setConfig(config: TXVodPlayConfig) {
        intervalMs = config.progressIntervalMs
    }

    fun setRequestAudioFocus(request: Boolean) {
    }

    fun setRenderMode(mode: Int) {
    }

    fun enableHardwareDecode(enable: Boolean) {
    }

    fun setLoop(loop: Boolean) {
    }

    fun setPlayerView(view: TXCloudVideoView?) {
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun startVodPlay(url: String): Int {
        handler.removeCallbacks(tick)
        val session = ++playSession
        positionMs = 0
        playing = autoPlay
        Log.i(TAG, "startVodPlay $url")
        if (autoPlay) begin(session)
        return 0
    }

    private fun begin(session: Int) {
        handler.post {
            if (session != playSession) return@post
            listener?.onPlayEvent(this, TXLiveConstants.PLAY_EVT_PLAY_BEGIN, Bundle())
            handler.removeCallbacks(tick)
            if (playing) handler.postDelayed(tick, intervalMs.toLong())
        }
    }

    fun pause() {
        playing = false
        handler.removeCallbacks(tick)
    }

    fun resume() {
        if (playing) return
        playing = true
        begin(playSession)
    }

    fun seek(seconds: Float) {
        positionMs = (seconds * 1000f).toInt()
    }

    fun stopPlay(clearLastFrame: Boolean): Int {
        playSession++
        playing = false
        positionMs = 0
        handler.removeCallbacks(tick)
        return 0
    }

    fun setMute(mute: Boolean) {
        Log.i(TAG, "mute=$mute")
    }

    fun setAudioPlayoutVolume(volume: Int) {
        Log.i(TAG, "playout volume=$volume")
    }

    fun setRate(rate: Float) {
        this.rate = rate
    }

    private companion object {
        const val TAG = "TXVodPlayer"
    }
}
