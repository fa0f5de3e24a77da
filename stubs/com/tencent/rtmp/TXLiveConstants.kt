/* Stand-in for the player SDK (com.tencent.rtmp, served by no registry here): the event codes and bundle keys, at the SDK's documented values. */
package com.tencent.rtmp

object TXLiveConstants {
    const val PLAY_EVT_PLAY_BEGIN = 2004
    const val PLAY_EVT_PLAY_PROGRESS = 2005
    const val PLAY_EVT_PLAY_END = 2006
    const val EVT_PLAY_PROGRESS_MS = "EVT_PLAY_PROGRESS_MS"
    const val EVT_PLAY_DURATION_MS = "EVT_PLAY_DURATION_MS"
    const val EVT_DESCRIPTION = "EVT_MSG"
}
