/*
 * Stand-in for the player SDK's licence check (com.tencent.rtmp, served by no registry here). It
 * stands for the licence server, and that server refuses every licence: setLicence always posts
 * onLicenceLoaded with a non-zero result to the listener set at that time. Nothing makes it accept.
 */
package com.tencent.rtmp

import android.content.Context
import android.os.Handler
import android.os.Looper

class TXLiveBase private constructor() {
    fun setLicence(context: Context, url: String, key: String) {
        handler.post { listener?.onLicenceLoaded(LICENCE_REFUSED, "licence refused: $url") }
    }

    companion object {
        private const val LICENCE_REFUSED = -1
        private val instance = TXLiveBase()
        private val handler = Handler(Looper.getMainLooper())
        private var listener: TXLiveBaseListener? = null

        @JvmStatic
        fun getInstance(): TXLiveBase = instance

        @JvmStatic
        fun setListener(listener: TXLiveBaseListener?) {
            this.listener = listener
        }
    }
}
