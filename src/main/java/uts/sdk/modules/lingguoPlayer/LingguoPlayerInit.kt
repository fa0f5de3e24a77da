/*
 * Sets the player SDK licence once per process and delivers the result to every waiting caller.
 * configure stores the licence and cache size under configLock. ensureInit checks state, queues
 * the callback under a token, sets up the cache folder, installs a global listener once, arms a
 * watchdog and calls setLicence. The listener, the watchdog or an exception from setLicence then
 * calls succeed or fail, which set state and flush pending. LingguoPlayerPreload reads isReady and
 * appContext before it touches the SDK.
 */
package uts.sdk.modules.lingguoPlayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.tencent.rtmp.TXLiveBase
import com.tencent.rtmp.TXLiveBaseListener
import com.tencent.rtmp.TXPlayerGlobalSetting

import java.io.File
import java.util.LinkedHashMap

/**
 * 灵果播放器初始化单例。
 *
 * 生命周期：NOT_INITIALIZED → LOADING（等回调）→ READY / FAILED
 *   - READY 后不再重新初始化。
 *   - FAILED 后冷却期内直接回调失败，冷却期过后允许重试。
 *
 * 回调约定：
 *   - 已 READY / 冷却期内 FAILED / licence 未配置时，cb 在当前线程同步调用，返回 0。
 *   - 其余情况 cb 进入 pending 队列，licence 结果出来后统一回调，返回 token。
 */
object LingguoPlayerInit {

    private const val TAG = "LGPlayer"

    const val NOT_INITIALIZED = 0
    const val LOADING = 1
    const val READY = 2
    const val FAILED = 3

    // volatile：可在任意线程读取
    @Volatile private var state = NOT_INITIALIZED

    private val mainHandler = Handler(Looper.getMainLooper())

    // 失败后 FAILED_COOLDOWN_MS 内直接回调失败，不重复 setLicence
    private const val FAILED_COOLDOWN_MS = 5_000L

    /** licence LOADING 超时：防止回调丢失后一直停在 LOADING。 */
    private const val LICENCE_TIMEOUT_MS = 15_000L
    /**
     * Holds a SystemClock.elapsedRealtime time in ms. A failure at 10_000 followed by a call at
     * 14_000 gives 4_000 < 5_000, so the call fails at once; a call at 15_000 retries.
     */
    private var lastFailAt = 0L

    // @Volatile：appCtx 在 ensureInit 内写、被 appContext() 在其他线程读
    @Volatile private var appCtx: Context? = null

    /**
     * Insertion order is kept, so flush runs callbacks in the order they were queued.
     */
    private val pending = LinkedHashMap<Long, (Boolean) -> Unit>()
    /**
     * Pre-incremented, so the first token is 1 and 0 is never issued; 0 therefore means finished
     * synchronously, and cancel ignores it.
     */
    private var tokenSeq = 0L
    private var watchdog: Runnable? = null
    /**
     * Keeps TXLiveBase.setListener to one call, even when ensureInit retries after a failure.
     */
    private var listenerSet = false

    // ---- licence 配置 ----
    // licence 配置的读写统一走 configLock
    private val configLock = Any()
    private var licenceUrl: String = ""
    private var licenceKey: String = ""
    private var cacheMb: Int = 300

    @JvmStatic
    fun configure(url: String, key: String, cacheMaxSizeMb: Int) {
        // Empty input returns before taking the lock, so any earlier configuration is kept.
        if (url.isEmpty() || key.isEmpty()) {
            Log.e(TAG, "configure: licence 为空,忽略")
            return
        }
        synchronized(configLock) {
            // Repeating the same url and key is accepted and only updates the cache size, e.g. a
            // later configure(u, k, 0) resets it to 300.
            if (licenceUrl.isNotEmpty() && (url != licenceUrl || key != licenceKey)) {
                Log.e(TAG, "configure: 进程内已配置 licence,不支持动态更换,拒绝新 licence")
                // 不改动 state，仅丢弃本次调用；继续使用当前进程级 licence
                return
            }
            licenceUrl = url
            licenceKey = key
            cacheMb = if (cacheMaxSizeMb > 0) cacheMaxSizeMb else 300
        }
    }

    /** READY 状态查询（state 是 volatile，可外线程读） */
    @JvmStatic
    fun isReady(): Boolean = state == READY

    /** 初始化时保存的 Application Context，供预加载使用 */
    @JvmStatic
    fun appContext(): Context? = appCtx

    /**
     * 确保已 setLicence。
     * 返回 token，用于 [cancel]；同步完成时返回 0（无 pending 条目）。
     */
    @JvmStatic
    fun ensureInit(context: Context, cb: (Boolean) -> Unit): Long {
        // Only the application context is kept; it feeds the cache dir, setLicence and later
        // preloads.
        val effective = context.applicationContext

        // NOT_INITIALIZED has no branch and falls through, the same as FAILED after the cooldown.
        when (state) {
            READY -> {
                cb(true)
                return 0L
            }
            LOADING -> {
                val token = ++tokenSeq
                pending[token] = cb
                return token
            }
            FAILED -> {
                if (SystemClock.elapsedRealtime() - lastFailAt < FAILED_COOLDOWN_MS) {
                    cb(false)
                    return 0L
                }
                // 冷却期过后允许重进，继续向下走 setLicence
            }
        }

        // 在 configLock 内取 licence 配置快照
        val (url, key, cacheMbSnap) = synchronized(configLock) {
            Triple(licenceUrl, licenceKey, cacheMb)
        }
        // Because lastFailAt is set here, calls within the next 5 s fail through the cooldown
        // without reading the config again.
        if (url.isEmpty() || key.isEmpty()) {
            // licence 未配置：不进 LOADING，直接置为 FAILED
            state = FAILED
            lastFailAt = SystemClock.elapsedRealtime()
            Log.e(TAG, "init: licence 未配置")
            cb(false)
            return 0L
        }

        appCtx = effective
        // LOADING is set and cb is queued before setLicence, so callers arriving meanwhile join
        // pending instead of starting a second setLicence.
        state = LOADING
        val token = ++tokenSeq
        pending[token] = cb

        // A cache setup error is only logged; it does not fail initialisation.
        try {
            val cacheDir = File(effective.cacheDir, "lingguo_player")
            cacheDir.mkdirs()
            TXPlayerGlobalSetting.setCacheFolderPath(cacheDir.path)
            TXPlayerGlobalSetting.setMaxCacheSize(cacheMbSnap)
        } catch (e: Throwable) {
            Log.e(TAG, "cache cfg: $e")
        }

        if (!listenerSet) {
            listenerSet = true
            TXLiveBase.setListener(object : TXLiveBaseListener() {
                override fun onLicenceLoaded(result: Int, reason: String?) {
                    // 回主线程处理状态转换
                    mainHandler.post {
                        // 已由看门狗或 setLicence 异常判定失败时，忽略迟到的回调
                        if (state != LOADING) return@post
                        Log.i(TAG, "onLicenceLoaded result=$result reason=$reason")
                        // result 0 counts as success; any other value is a failure.
                        if (result == 0) succeed() else fail()
                    }
                }
            })
        }

        // 看门狗：onLicenceLoaded 超时未回调时判定失败
        watchdog = Runnable {
            if (state == LOADING) {
                Log.e(TAG, "licence LOADING 超时 —— 检查 licence 是否正确,或全局 TXLiveBase.setListener 是否被覆盖")
                fail()
            }
        }.also { mainHandler.postDelayed(it, LICENCE_TIMEOUT_MS) }

        // If setLicence throws, fail() runs before the return, so cb already got false and the
        // returned token no longer matches any pending entry.
        try {
            TXLiveBase.getInstance().setLicence(effective, url, key)
        } catch (e: Throwable) {
            Log.e(TAG, "setLicence 异常: $e")
            fail()
        }
        return token
    }

    /** 取消某个等待中的 cb */
    @JvmStatic
    fun cancel(token: Long) {
        // Removing a token that was already flushed or never issued does nothing.
        if (token == 0L) return
        pending.remove(token)
    }

    // ---- 状态转换 ----

    private fun succeed() {
        // The watchdog is removed before the state change so it cannot later call fail() on a
        // READY state.
        cancelWatchdog()
        state = READY
        flush(true)
    }

    private fun fail() {
        cancelWatchdog()
        state = FAILED
        lastFailAt = SystemClock.elapsedRealtime()
        flush(false)
    }

    private fun cancelWatchdog() {
        watchdog?.let { mainHandler.removeCallbacks(it) }
        watchdog = null
    }

    private fun flush(ok: Boolean) {
        // Pending is copied and cleared before any callback runs, so a callback that calls
        // ensureInit or cancel does not change the map mid-loop; after succeed such a call takes
        // the READY path.
        val callbacks = pending.values.toList()
        pending.clear()
        for (c in callbacks) c(ok)
    }
}
