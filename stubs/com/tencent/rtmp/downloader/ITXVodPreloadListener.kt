/* Stand-in for the player SDK (com.tencent.rtmp.downloader, served by no registry here): the preload task listener. */
package com.tencent.rtmp.downloader

interface ITXVodPreloadListener {
    fun onComplete(taskID: Int, url: String)
    fun onError(taskID: Int, url: String, code: Int, msg: String)
}
