/*
 * Checks how playSource waits on the licence. With the refusing listener in place, the refusal
 * arrives once posted work runs and is emitted as an "error" event. With the global listener
 * replaced, no answer comes, and the wait ends in "licence timeout" 15,000 ms after playSource.
 */
package uts.sdk.modules.lingguoPlayer

import com.tencent.rtmp.TXLiveBase
import com.tencent.rtmp.TXLiveBaseListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenceWaitTest {
    @Test
    fun playSourceWaitsForTheLicenceAndEndsInFailureOrTimeout() {
        initPlayerByJs(LICENCE_URL, "key", 0)
        val p = MountedPlayer()
        p.component.playSource("https://example.test/a.mp4", "a", "")
        // The licence answer is posted, so no error exists before the looper runs.
        assertEquals(emptyList<Any>(), p.errors())
        idle()
        assertEquals(listOf("licence failed"), p.errors())

        // Another part of the app replaces the SDK's global listener, so no licence answer arrives.
        TXLiveBase.setListener(object : TXLiveBaseListener() {})
        idle(5000)
        p.component.playSource("https://example.test/b.mp4", "b", "")
        // playSource for b ran at 5,000 ms; 14,999 ms later no timeout has fired yet.
        idle(14_999)
        assertEquals(listOf("licence failed"), p.errors())
        // One more millisecond reaches 15,000 ms and emits the timeout.
        idle(1)
        assertEquals(listOf("licence failed", "licence timeout"), p.errors())
        p.component.unmount()
    }
}
