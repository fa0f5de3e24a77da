/*
 * Keeps every live LingguoPlayerController and the one among them that owns audio focus. The app
 * asks Android's AudioManager for focus, through one focus-change listener, when a controller
 * starts and no controller owns it; a controller that starts while another owns focus takes it
 * over, and the old owner is stopped by pauseForHandoff. Focus loss pauses the owner, a "can duck"
 * loss lowers its volume and a regain restores it. pauseAll pauses every registered controller.
 * State is touched on the main thread only, as the controllers call in through runOnMain.
 */
package uts.sdk.modules.lingguoPlayer

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log

object LingguoPlayerRuntime {
    private const val TAG = "LGPlayer"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val controllers = LinkedHashSet<LingguoPlayerController>()
    private var owner: LingguoPlayerController? = null
    private var audioManager: AudioManager? = null

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        runOnMain { onFocusChange(change) }
    }

    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    fun register(controller: LingguoPlayerController) {
        controllers.add(controller)
    }

    fun unregister(controller: LingguoPlayerController) {
        controllers.remove(controller)
        abandonFocus(controller)
    }

    /** True when [controller] owns focus afterwards; false when Android refuses it. */
    @Suppress("DEPRECATION")
    fun requestFocus(controller: LingguoPlayerController): Boolean {
        val current = owner
        if (current === controller) return true
        if (current == null) {
            val am = controller.context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val result = am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.w(TAG, "audio focus refused")
                return false
            }
            audioManager = am
        } else {
            // The app keeps its focus; only the owner changes.
            current.pauseForHandoff()
        }
        owner = controller
        return true
    }

    /** Gives focus back to Android when [controller] owns it; otherwise nothing happens. */
    @Suppress("DEPRECATION")
    fun abandonFocus(controller: LingguoPlayerController) {
        if (owner !== controller) return
        owner = null
        audioManager?.abandonAudioFocus(focusListener)
        audioManager = null
    }

    private fun onFocusChange(change: Int) {
        val current = owner ?: return
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> current.pauseExternal()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> current.onDuck()
            AudioManager.AUDIOFOCUS_GAIN -> current.onUnduck()
        }
    }

    fun pauseAll(reason: String) {
        Log.i(TAG, "pauseAll reason=$reason")
        runOnMain { controllers.toList().forEach { it.pauseExternal() } }
    }
}
