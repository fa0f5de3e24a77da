/*
 * Checks initPlayerByJs: a missing licence URL only logs a console line, and a cache size of 0
 * ends in a 300 MB cache setting, seen once playSource runs.
 */
package uts.sdk.modules.lingguoPlayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerInitTest {
    @Test
    fun initPlayerStoresTheLicenceConfigAndFallsBackTo300Mb() {
        // Empty licenceUrl: the call logs one console line and stores nothing.
        initPlayerByJs("", "key", 10)
        assertEquals(listOf("[lingguo-player] initPlayer: licenceUrl/licenceKey required"), logs("console"))

        initPlayerByJs(LICENCE_URL, "key", 0)
        val p = MountedPlayer()
        p.component.playSource("https://example.test/a.mp4", "m1", "")
        idle()
        // cacheSize 0 was passed, and the global setting logs 300MB.
        assertTrue(logs("TXPlayerGlobalSetting").contains("max cache size=300MB"))
        assertEquals(listOf("licence failed"), p.errors())
        p.component.unmount()
    }
}
