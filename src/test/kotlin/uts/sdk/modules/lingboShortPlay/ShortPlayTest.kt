/*
 * Drives the short-drama module's JS entries under Robolectric and checks the callbacks, error
 * objects and log lines they produce. Each test first attaches the application and its own
 * FragmentActivity. Options records every callback in call order, so names() gives that order and
 * adRequest() gives the single ad request. Logs under the "ShortPlay" tag show what open received
 * and how an ad answer ended; logs under TAG show init and notify outcomes. ShortPlay.open posts
 * the locked-episode step to the main looper, so tests call idle() before they expect an ad
 * request or its log line.
 */
package uts.sdk.modules.lingboShortPlay

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ShortPlayTest {
    /** The options object JS passes, with every callback recorded. */
    class Options(override var freeSet: Number? = null, override var lockSet: Number? = null, wantsAd: Boolean = false) : OpenShortPlayOptions {
        /**
         * Name and payload of each callback, in the order they fired.
         */
        val calls = ArrayList<Pair<String, Any>>()
        /**
         * Left null unless wantsAd is set, so the module sees an options object with no
         * rewarded-ad hook.
         */
        override var onNeedRewardedAd: ((info: Any) -> Unit)? = if (wantsAd) { info -> calls.add("ad" to info) } else null
        override var complete: ((res: Any) -> Unit)? = { res -> calls.add("complete" to res) }
        override var success: ((res: Any) -> Unit)? = { res -> calls.add("success" to res) }
        override var fail: ((res: Any) -> Unit)? = { res -> calls.add("fail" to res) }

        fun names() = calls.map { it.first }
        /**
         * single throws unless exactly one ad request was recorded, so a repeated request fails
         * the test here.
         */
        fun adRequest() = calls.single { it.first == "ad" }.second as UTSJSONObject
    }

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * The SDK logs under "ShortPlay"; the open line reads "open drama-N in FragmentActivity:
     * free=…, unlockPerAd=…".
     */
    private fun sdkLogs() = ShadowLog.getLogsForTag("ShortPlay").map { it.msg }
    private fun moduleLogs() = ShadowLog.getLogsForTag(TAG).map { it.msg }
    /**
     * Runs every task already posted to the main looper, such as the SDK's locked-episode step,
     * without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun attachHost() {
        UTSAndroid.attach(RuntimeEnvironment.getApplication(), activity)
    }

    @Test
    fun initShortPlayInitsTheSdkOrOnlyLogsWithoutContext() {
        // With no app context, init only logs, and a later open fails: fail fires before complete.
        UTSAndroid.attach(null, activity)
        initShortPlayByJs()
        assertEquals("[initShortPlay] app context is null", moduleLogs().last())
        val before = Options()
        openShortPlayByJs(before)
        assertEquals(listOf("fail", "complete"), before.names())

        // Re-attaching the application makes the same init call succeed.
        UTSAndroid.attach(RuntimeEnvironment.getApplication(), activity)
        initShortPlayByJs()
        assertEquals("[initShortPlay] ShortPlay.init done", moduleLogs().last())
    }

    @Test
    fun openReportsSuccessAndCompleteWithOpened() {
        initShortPlayByJs()
        val options = Options()
        openShortPlayByJs(options)
        assertEquals(listOf("success", "complete"), options.names())
        assertEquals(true, (options.calls[0].second as UTSJSONObject)["opened"])
        // success and complete receive the very same result object.
        assertTrue(options.calls[0].second === options.calls[1].second)
    }

    @Test
    fun openPicksTheOverloadFromFreeSetAndLockSet() {
        initShortPlayByJs()
        openShortPlayByJs(Options(3.7, 2))
        openShortPlayByJs(Options(3.7, null))
        openShortPlayByJs(Options(null, 2))
        openShortPlayByJs(Options())
        // substringAfter(": ") keeps the text after the first ": ", e.g. "open drama-1 in
        // FragmentActivity: free=3, unlockPerAd=2" gives "free=3, unlockPerAd=2".
        val opened = sdkLogs().filter { it.startsWith("open ") }.map { it.substringAfter(": ") }
        // 3.7 arrives as free=3; a missing lockSet gives 1, lockSet alone gives free=5, and
        // neither gives free=10 with 1 per ad.
        assertEquals(listOf("free=3, unlockPerAd=2", "free=3, unlockPerAd=1", "free=5, unlockPerAd=2", "free=10, unlockPerAd=1"), opened)
    }

    @Test
    fun openFailsWithoutActivityOrWhenTheSdkThrows() {
        UTSAndroid.attach(RuntimeEnvironment.getApplication(), null)
        val noActivity = Options()
        openShortPlayByJs(noActivity)
        assertEquals(listOf("fail", "complete"), noActivity.names())
        val err = noActivity.calls[0].second as ShortPlayFailImpl
        // The message is ShortPlayErrors' text for 9010103, followed by ": " and the reason.
        assertEquals(listOf("lingbo-short-play", 9010103, "打开短剧页面失败: activity is null"), listOf(err.errSubject, err.errCode, err.errMsg))

        // ShortPlay.init has not run for this app, so ShortPlay.open throws.
        UTSAndroid.attach(RuntimeEnvironment.getApplication(), activity)
        // ShortPlay.open requires that init ran with this activity's application, so here it
        // throws and the module turns that into fail.
        val thrown = Options()
        openShortPlayByJs(thrown)
        assertEquals(listOf("fail", "complete"), thrown.names())
        assertEquals("打开短剧页面失败: java.lang.IllegalStateException: ShortPlay.init was not called", (thrown.calls[0].second as ShortPlayFailImpl).errMsg)
    }

    @Test
    fun unlockRequestReachesJsAndDoneHandsTheResultBack() {
        initShortPlayByJs()
        val options = Options(lockSet = 2, wantsAd = true)
        openShortPlayByJs(options)
        idle()
        val request = options.adRequest()
        val info = request["info"] as UTSJSONObject
        val dramaId = info["dramaId"] as String
        // unlockCount is lockSet, 2.
        assertEquals(2, info["unlockCount"])
        @Suppress("UNCHECKED_CAST")
        (request["done"] as (Boolean, String) -> Unit)(true, "12.5")
        // freeSet is null and lockSet is 2, so 5 free episodes plus 2 unlocked give "7 episodes
        // open".
        assertEquals("$dramaId: ad done (cpm=12.5), unlocked 2, 7 episodes open", sdkLogs().last())
    }

    @Test
    fun notifyShortPlayAdResultAnswersTheWaitingRequestOnce() {
        initShortPlayByJs()
        openShortPlayByJs(Options(freeSet = 4, wantsAd = true))
        idle()
        // freeSet 4 leaves episode 5 as the first locked one; a failed answer keeps it locked.
        notifyShortPlayAdResultByJs(false, "0")
        assertEquals("ad failed, episode 5 stays locked", sdkLogs().last().substringAfter(": "))
        // The first notify cleared the waiting callback, so this one throws and the module only
        // logs it.
        notifyShortPlayAdResultByJs(true, "3")
        assertEquals("[notifyShortPlayAdResult] error: java.lang.IllegalStateException: no rewarded ad request is waiting", moduleLogs().last())
    }

    @Test
    fun resetLeavesNoHandler() {
        initShortPlayByJs()
        val options = Options(wantsAd = true)
        openShortPlayByJs(options)
        // The reset comes after open but before idle(), so the SDK finds no handler when it
        // reaches the locked episode.
        resetShortPlayRewardHandlerByJs()
        idle()
        assertEquals(listOf("success", "complete"), options.names())
        // No freeSet or lockSet, so 10 free episodes and episode 11 falls back to the SDK's
        // built-in ad.
        assertEquals("episode 11 is locked, built-in ad used", sdkLogs().last().substringAfter(": "))
        notifyShortPlayAdResultByJs(true, "3")
        assertTrue(moduleLogs().last().startsWith("[notifyShortPlayAdResult] error"))
    }
}
