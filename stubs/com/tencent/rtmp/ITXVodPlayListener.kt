/* Stand-in for the player SDK (com.tencent.rtmp, served by no registry here): the player's event listener. */
package com.tencent.rtmp

import android.os.Bundle

interface ITXVodPlayListener {
    fun onPlayEvent(player: TXVodPlayer, event: Int, param: Bundle?)
    fun onNetStatus(player: TXVodPlayer, status: Bundle?)
}
