/* Stand-in for the player SDK (com.tencent.rtmp, served by no registry here): the play config, of which only the progress interval is used. */
package com.tencent.rtmp

class TXVodPlayConfig {
    internal var progressIntervalMs = 500

    fun setProgressInterval(intervalMs: Int) {
        progressIntervalMs = intervalMs
    }
}
