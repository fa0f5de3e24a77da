/*
 * Checks that cancelPreloadByJs reaches the player SDK's preloader. Because the licence is
 * refused, the test starts the task through TXVodPreloadManager itself. It then cancels -1 and the
 * real id. Finally it expects the preloader's last log line to name that task and its URL.
 */
package uts.sdk.modules.lingguoPlayer

import com.tencent.rtmp.downloader.ITXVodPreloadListener
import com.tencent.rtmp.downloader.TXVodPreloadManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CancelPreloadTest {
    @Test
    fun cancelPreloadStopsTheSdkTask() {
        initPlayerByJs(LICENCE_URL, "key", 0)
        val p = MountedPlayer()
        p.component.playSource("https://example.test/a.mp4", "m1", "")
        idle()
        // The licence never gets ready, so the task comes from the SDK's preloader itself.
        val id = TXVodPreloadManager.getInstance(RuntimeEnvironment.getApplication()).startPreload(
            "https://example.test/b.mp4", 2, -1, object : ITXVodPreloadListener {
                override fun onComplete(taskID: Int, url: String) {}
                override fun onError(taskID: Int, url: String, code: Int, msg: String) {}
            })
        // A -1 id, as preloadMediaByJs returns on failure, comes first; the last preloader log
        // must still be the real task's stop.
        cancelPreloadByJs(-1)
        cancelPreloadByJs(id)
        assertEquals("preload stopped task=$id url=https://example.test/b.mp4", logs("TXVodPreloadManager").last())
        p.component.unmount()
    }
}
