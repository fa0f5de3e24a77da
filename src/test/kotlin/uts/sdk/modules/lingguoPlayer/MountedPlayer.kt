/*
 * Test support for the player module. MountedPlayer builds and mounts one component and records
 * every event it emits; the helpers pick values out of those events. idle runs or advances the
 * main looper, logs reads Robolectric's captured log lines by tag, and LICENCE_URL is the licence
 * address the tests pass to initPlayerByJs.
 */
package uts.sdk.modules.lingguoPlayer

import android.os.Looper
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSJSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A player component mounted as the host mounts it, with every event it emits. */
class MountedPlayer {
    /**
     * Each emitted event name with its detail, in emit order; the cast assumes every detail is a
     * UTSJSONObject.
     */
    val events = ArrayList<Pair<String, UTSJSONObject>>()
    val component = LingguoPlayerComponent(
        UniSDKInstance(RuntimeEnvironment.getApplication()) { name, detail -> events.add(name to detail as UTSJSONObject) },
        AbsVContainer<Any>(),
        AbsComponentData<Any>()
    )
    /**
     * mount() returns the view, which is the controller the tests poke at directly.
     */
    val controller = component.mount() as LingguoPlayerController

    /**
     * Reads key from each event named event, in emit order; an event without the key gives null.
     */
    private fun values(event: String, key: String) = events.filter { it.first == event }.map { it.second[key] }

    fun states() = values("statechange", "state")
    fun errors() = values("error", "message")
    fun positions() = values("progress", "position").map { (it as Number).toLong() }

    /** Playback behind the licence: enters the controller past the check, as playSource does with a ready licence. */
    fun startPastLicence() {
        controller.shouldPlay = true
        // Passes the controller's current sessionGen; this step does not change sessionGen.
        controller.startNow(controller.sessionGen)
        idle()
    }
}

fun idle(ms: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    // idle() runs only tasks already due; idle(ms) moves the clock ms forward and runs what falls
    // due on the way.
    if (ms == 0L) looper.idle() else looper.idleFor(Duration.ofMillis(ms))
}

fun logs(tag: String): List<String> = org.robolectric.shadows.ShadowLog.getLogsForTag(tag).map { it.msg }

const val LICENCE_URL = "https://licence.example.test/player.licence"
