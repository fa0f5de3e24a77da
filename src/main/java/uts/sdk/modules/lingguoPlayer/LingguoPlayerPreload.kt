/*
 * Starts and stops preload tasks through TXVodPreloadManager, using the application context that
 * LingguoPlayerInit saved. Every failure path in start returns -1 instead of throwing.
 */
package uts.sdk.modules.lingguoPlayer

import android.content.Context
import android.util.Log

import com.tencent.rtmp.downloader.ITXVodPreloadListener
import com.tencent.rtmp.downloader.TXVodPreloadManager

/**
 * 灵果预加载 —— 封装 SDK 的 TXVodPreloadManager。
 * 仅在 LingguoPlayerInit 就绪（READY 且有 context）后才调用 SDK。
 */
object LingguoPlayerPreload {

    private const val TAG = "LGPlayer"
    private const val DEFAULT_SIZE_MB = 2
    private const val PREFERRED_RESOLUTION = -1

    /**
     * One shared listener serves every task; completion is ignored and errors are only logged.
     */
    private val listener = object : ITXVodPreloadListener {
        override fun onComplete(taskID: Int, url: String) {}
        override fun onError(taskID: Int, url: String, code: Int, msg: String) {
            Log.w(TAG, "preload error task=$taskID code=$code")
        }
    }

    /**
     * 启动预加载；返回 taskID，未启动成功返回 -1。
     * 未 READY 或 context 缺失时直接返回 -1。
     */
    @JvmStatic
    fun start(url: String, sizeMb: Int): Int {
        if (url.isEmpty()) return -1
        if (!LingguoPlayerInit.isReady()) return -1
        val ctx = LingguoPlayerInit.appContext() ?: return -1
        return try {
            // A size of zero or less falls back to 2 MB, e.g. start(url, 0) preloads 2 MB.
            val sz = if (sizeMb > 0) sizeMb else DEFAULT_SIZE_MB
            val mgr = TXVodPreloadManager.getInstance(ctx)
            mgr.startPreload(url, sz, PREFERRED_RESOLUTION, listener)
        } catch (e: Throwable) {
            Log.e(TAG, "preload start error: $e")
            -1
        }
    }

    @JvmStatic
    fun stop(taskId: Int) {
        // Ids of zero or less are ignored, including the -1 that start returns on failure.
        if (taskId <= 0) return
        val ctx = LingguoPlayerInit.appContext() ?: return
        // Any exception from stopPreload is dropped without logging.
        try { TXVodPreloadManager.getInstance(ctx).stopPreload(taskId) } catch (e: Throwable) {}
    }
}
