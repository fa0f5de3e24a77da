/*
 * Exercises LingguoPlayerComponent and LingguoPlayerRuntime through MountedPlayer. Because the
 * licence is always refused, each test reaches real playback with startPastLicence. The tests then
 * read progress events to see how the clock moves. Each progress event reports position in
 * milliseconds, one per 500 ms of main-looper time while playing. Audio focus is checked through
 * Robolectric's shadow AudioManager. Every mounted player is unmounted after each test.
 */
package uts.sdk.modules.lingguoPlayer

import android.content.Context
import android.media.AudioManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// No licence is configured in this process, so every playSource ends in "licence failed".
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val mounted = ArrayList<MountedPlayer>()
    /**
     * Robolectric's shadow of the app's AudioManager; it records focus requests and can be told to
     * refuse the next one.
     */
    private val audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    private fun mount() = MountedPlayer().also { mounted.add(it) }

    @After
    fun unmountAll() {
        // Unmounts every player this test mounted, then runs what they posted.
        mounted.forEach { it.component.unmount() }
        idle()
    }

    @Test
    fun componentRoutesEventsAndMethods() {
        val p = mount()
        p.component.componentSetSrc("https://example.test/a.mp4")
        p.component.componentSetMediaId("m1")
        p.component.play()
        idle()
        assertEquals(listOf("licence failed"), p.errors())

        p.startPastLicence()
        assertEquals(listOf("playing"), p.states())
        idle(1000)
        // Two 500 ms ticks: 500 and 1000.
        assertEquals(listOf(500L, 1000L), p.positions())
        // 10000.9 lands on 10000, so one more tick reads 10500.
        p.component.seekTo(10000.9)
        idle(500)
        assertEquals(10500L, p.positions().last())

        p.component.pause()
        idle(1000)
        assertEquals(listOf("playing", "paused"), p.states())
        // Paused: still the three positions 500, 1000 and 10500.
        assertEquals(3, p.positions().size)
        p.component.resume()
        idle(500)
        assertEquals("playing", p.states().last())
        assertEquals(4, p.positions().size)

        p.component.setRadius(20)
        // A non-zero radius turns on outline clipping of the view.
        assertTrue(p.controller.clipToOutline)
        p.component.stop()
        idle(1000)
        // Stopped: no tick is added over 1000 ms.
        assertEquals(4, p.positions().size)
    }

    @Test
    fun rateIsClampedAndMovesTheClock() {
        val p = mount()
        p.component.playSource("https://example.test/a.mp4", "m1", "k1")
        p.startPastLicence()
        p.component.setRate(3.0)
        idle(500)
        p.component.setRate(0.5)
        idle(500)
        p.component.setRate(-1)
        idle(500)
        // Each 500 ms tick adds 1000 at 3.0, 375 at 0.5 and 500 at -1, so 3.0 acts as 2x, 0.5 as
        // 0.75x and -1 as 1x.
        assertEquals(listOf(1000L, 1375L, 1875L), p.positions())
    }

    @Test
    fun sameSourceIsIgnoredWhileActiveAndResumesWhenPaused() {
        val p = mount()
        p.component.playSource("https://example.test/a.mp4", "m1", "k1")
        p.startPastLicence()
        val gen = p.controller.sessionGen
        // Same src, mediaId and cacheKey while playing: no new session and no second licence
        // check.
        p.component.playSource("https://example.test/a.mp4", "m1", "k1")
        idle()
        assertEquals(gen, p.controller.sessionGen)
        assertEquals(listOf("licence failed"), p.errors())

        p.component.pause()
        // The same source while paused resumes playback in the current session.
        p.component.playSource("https://example.test/a.mp4", "m1", "k1")
        idle()
        assertEquals(listOf("playing", "paused", "playing"), p.states())
        assertEquals(gen, p.controller.sessionGen)

        // A new mediaId starts a new session, so the licence is checked again and refused again.
        p.component.playSource("https://example.test/a.mp4", "m2", "k1")
        idle()
        assertEquals(listOf("licence failed", "licence failed"), p.errors())

        p.startPastLicence()
        p.component.componentSetSrc("https://example.test/b.mp4")
        p.component.play()
        idle()
        // The m2 session and the b.mp4 session each add one to sessionGen.
        assertEquals(gen + 2, p.controller.sessionGen)
    }

    @Test
    fun pauseAllPausesEveryView() {
        val a = mount()
        val b = mount()
        // b is muted, and a only pauses on pauseAll, so b's start does not take audio focus from
        // a.
        b.component.setMuted(true)
        a.component.playSource("https://example.test/a.mp4", "a", "")
        b.component.playSource("https://example.test/b.mp4", "b", "")
        a.startPastLicence()
        b.startPastLicence()
        pauseAllPlayersByJs("incoming call")
        idle()
        assertEquals(listOf("playing", "paused"), a.states())
        assertEquals(listOf("playing", "paused"), b.states())
    }

    @Test
    fun secondViewTakesFocusAndFocusChangesReachTheOwner() {
        val a = mount()
        val b = mount()
        a.component.playSource("https://example.test/a.mp4", "a", "")
        b.component.playSource("https://example.test/b.mp4", "b", "")
        a.startPastLicence()
        // The listener registered when a took focus; later focus changes use this same one.
        val listener = audio.lastAudioFocusRequest.listener
        b.startPastLicence()
        // b's start hands focus over and pauses a.
        assertEquals(listOf("playing", "paused"), a.states())
        assertEquals(listOf("playing"), b.states())

        // The test runs on the main looper, so focus changes take effect without idle; only the
        // owner b ducks.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertTrue(b.controller.ducked)
        assertFalse(a.controller.ducked)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(b.controller.ducked)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(listOf("playing", "paused"), b.states())
        // Loss pauses only b; a keeps its single earlier pause.
        assertEquals(listOf("playing", "paused"), a.states())
    }

    @Test
    fun refusedFocusEndsInAudiofocusDenied() {
        val p = mount()
        p.component.playSource("https://example.test/a.mp4", "m1", "k1")
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        p.startPastLicence()
        // A refused focus request emits "audiofocus denied" and no playing state.
        assertEquals(listOf("licence failed", "audiofocus denied"), p.errors())
        assertEquals(emptyList<Any>(), p.states())
    }

    @Test
    fun releaseStopsAllCallbacks() {
        val p = mount()
        p.component.playSource("https://example.test/a.mp4", "m1", "k1")
        p.startPastLicence()
        val before = p.events.size
        p.component.unmount()
        pauseAllPlayersByJs("after release")
        p.component.play()
        idle(2000)
        // After unmount, pauseAll, play and 2 s of ticks emit no event.
        assertEquals(before, p.events.size)
    }

    @Test
    fun preloadMediaFailsBehindTheLicence() {
        // An empty URL or a preload size of 0 returns -1.
        assertEquals(-1, preloadMediaByJs("", 2))
        assertEquals(-1, preloadMediaByJs("https://example.test/a.mp4", 0))
    }
}
