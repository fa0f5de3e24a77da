/* Stand-in for the player SDK (com.tencent.rtmp, served by no registry here): the player cache's folder and size, kept and logged. */
package com.tencent.rtmp

import android.util.Log

object TXPlayerGlobalSetting {
    private const val TAG = "TXPlayerGlobalSetting"
    private var cacheFolderPath: String? = null
    private var maxCacheSizeMb = 0

    @JvmStatic
    fun setCacheFolderPath(path: String) {
        cacheFolderPath = path
        Log.i(TAG, "cache folder=$cacheFolderPath")
    }

    @JvmStatic
    fun setMaxCacheSize(sizeMb: Int) {
        maxCacheSizeMb = sizeMb
        Log.i(TAG, "max cache size=${maxCacheSizeMb}MB")
    }
}
