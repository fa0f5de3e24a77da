/* Stand-in for the player SDK (com.tencent.rtmp, served by no registry here): the global listener that hears the licence result. */
package com.tencent.rtmp

abstract class TXLiveBaseListener {
    open fun onLicenceLoaded(result: Int, reason: String?) {
    }
}
