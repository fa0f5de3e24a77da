/*
 * The start: does the uni-app host's part and no more. It hands the plug-in the app context and a
 * FragmentActivity, calls the JS entries of both modules, mounts the player component and prints
 * every returned value, callback payload and emitted event. Run it with the README's command;
 * -Dvideo, -DlicenceUrl, -DlicenceKey, -DfreeSet and -DlockSet change its inputs.
 */
package example

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import uts.sdk.modules.lingboShortPlay.OpenShortPlayOptions
import uts.sdk.modules.lingboShortPlay.ShortPlayFailImpl
import uts.sdk.modules.lingboShortPlay.initShortPlayByJs
import uts.sdk.modules.lingboShortPlay.notifyShortPlayAdResultByJs
import uts.sdk.modules.lingboShortPlay.openShortPlayByJs
import uts.sdk.modules.lingboShortPlay.resetShortPlayRewardHandlerByJs
import uts.sdk.modules.lingguoPlayer.LingguoPlayerComponent
import uts.sdk.modules.lingguoPlayer.cancelPreloadByJs
import uts.sdk.modules.lingguoPlayer.initPlayerByJs
import uts.sdk.modules.lingguoPlayer.pauseAllPlayersByJs
import uts.sdk.modules.lingguoPlayer.preloadMediaByJs
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Reads a -D system property; a missing or empty value gives the default, so -DfreeSet= still
     * yields "3".
     */
    private fun input(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default

    /**
     * Moves the main looper's clock by ms and runs what falls due on the way; idle(0) runs only
     * what is due now.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A fail result is printed as its three error fields; any other result by its toString.
     */
    private fun show(res: Any) = if (res is ShortPlayFailImpl) "{errSubject: ${res.errSubject}, errCode: ${res.errCode}, errMsg: ${res.errMsg}}" else res.toString()

    /**
     * freeSet and lockSet come from -DfreeSet and -DlockSet as Doubles, 3 and 2 by default; each
     * callback prints under label.
     */
    private fun options(label: String, onAd: ((Any) -> Unit)?) = object : OpenShortPlayOptions {
        override var freeSet: Number? = input("freeSet", "3").toDouble()
        override var lockSet: Number? = input("lockSet", "2").toDouble()
        override var onNeedRewardedAd: ((info: Any) -> Unit)? = onAd
        override var success: ((res: Any) -> Unit)? = { println("$label success: ${show(it)}") }
        override var fail: ((res: Any) -> Unit)? = { println("$label fail: ${show(it)}") }
        override var complete: ((res: Any) -> Unit)? = { println("$label complete: ${show(it)}") }
    }

    @Test
    fun run() {
        // Sends module and SDK log lines to stdout next to the printed callbacks.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // ShortPlay.open requires that init ran with this activity's application, so both go to
        // attach before any entry is called.
        UTSAndroid.attach(RuntimeEnvironment.getApplication(), activity)

        println("== short drama ==")
        initShortPlayByJs()
        // open#1 answers its ad request at once through the request's done function, with success
        // and cpm "1.20".
        openShortPlayByJs(options("open#1") { req ->
            println("onNeedRewardedAd: $req")
            @Suppress("UNCHECKED_CAST")
            ((req as UTSJSONObject)["done"] as (Boolean, String) -> Unit)(true, "1.20")
        })
        // Runs the SDK's posted locked-episode step, which makes the ad request.
        idle(0)
        openShortPlayByJs(options("open#2") { req -> println("onNeedRewardedAd: $req (answered by notify)") })
        idle(0)
        // open#2's request is left waiting and is answered here; a second notify would only log an
        // error.
        notifyShortPlayAdResultByJs(true, "0.80")
        resetShortPlayRewardHandlerByJs()
        // After the reset, open#3 passes no onNeedRewardedAd.
        openShortPlayByJs(options("open#3", null))
        idle(0)

        println("== player ==")
        val video = input("video", "https://example.test/video.mp4")
        initPlayerByJs(input("licenceUrl", "https://licence.example.test/player.licence"), input("licenceKey", "example-key"), 0)
        // The printed id is then passed straight to cancelPreloadByJs.
        val taskId = preloadMediaByJs(video, 2)
        println("preloadMediaByJs -> $taskId")
        cancelPreloadByJs(taskId)

        // Prints every event the player component emits.
        val instance = UniSDKInstance(activity) { event, detail -> println("event $event: $detail") }
        val player = LingguoPlayerComponent(instance, AbsVContainer<Any>(), AbsComponentData<Any>())
        // Mounted first, so the props and methods below act on a live view.
        player.mount()
        player.componentSetSrc(video)
        player.componentSetMediaId("example-1")
        player.componentSetCacheKey("example-1")
        player.componentSetAutoplay(true)
        player.playSource(video, "example-1", "example-1")
        // Gives the posted licence answer and any posted work a second of main-looper time.
        idle(1000)
        player.play()
        player.pause()
        player.resume()
        player.seekTo(1500)
        player.setMuted(true)
        player.setRadius(24)
        player.setRate(1.5)
        // Goes through the runtime, so it pauses every registered player, this one included.
        pauseAllPlayersByJs("example")
        player.stop()
        idle(1000)
        // The idle calls around unmount run what stop and unmount posted before the run ends.
        player.unmount()
        idle(1000)
        println("== done ==")
    }
}
