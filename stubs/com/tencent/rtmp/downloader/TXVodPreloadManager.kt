/*
 * Stand-in for the player SDK's preloader (com.tencent.rtmp.downloader, served by no registry
 * here). It downloads nothing: it hands out a new positive task id per preload, keeps the task
 * until stopPreload drops it, and logs both.
 */
package com.tencent.rtmp.downloader

import android.content.Context
import android.util.Log

class TXVodPreloadManager private constructor() {
    private val tasks = HashMap<Int, String>()
    private var lastTaskId = 0

    @Synchronized
    fun startPreload(url: String, preloadSizeMB: Int, preferredResolution: Int, listener: ITXVodPreloadListener): Int {
        val id = ++lastTaskId
        tasks[id] = url
        Log.i(TAG, "preload task=$id url=$url size=${preloadSizeMB}MB")
        return id
    }

    @Synchronized
    fun stopPreload(taskID: Int) {
        val url = tasks.remove(taskID) ?: return
        Log.i(TAG, "preload stopped task=$taskID url=$url")
    }

    companion object {
        private const val TAG = "TXVodPreloadManager"
        private val instance = TXVodPreloadManager()

        @JvmStatic
        fun getInstance(context: Context): TXVodPreloadManager = instance
    }
}
