/*
 * Wraps a native player view made by LingguoPlayerBridge as a uni-app component. NVLoad builds the
 * view and routes the bridge's state, progress and error callbacks out as the statechange,
 * progress and error events. Each JS method and NVUnloaded casts `$el` to View and passes it to
 * the bridge, so they rely on NVLoad having produced that view. The prop setters store src,
 * mediaId and cacheKey, which play() later reads to attach a data source.
 */
package uts.sdk.modules.lingguoPlayer

import android.content.Context
import android.view.View

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console

open class LingguoPlayerComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) : UTSComponent<View>(instance, parent, componentData) {

    /**
     * Set only through componentSetSrc; when it stays empty, play() skips setDataSource and only
     * calls the bridge's play.
     */
    open var src: String = ""
    open var mediaId: String = ""
    open var cacheKey: String = ""
    open var autoplay: Boolean = false   // 保留字段以便 uni-app props 绑定,组件内不使用

    override fun NVLoaded() {
    }

    override fun NVLoad(): View {
        // The view returned here becomes `$el`, which every other method in this class hands back
        // to the bridge.
        val view: View = LingguoPlayerBridge.create(`$androidContext` as Context)
        LingguoPlayerBridge.bindCallbacks(
            view,
            { state -> `$emit`("statechange", _uO("state" to state)) },
            { pos, dur ->
                val e = object : UTSJSONObject() {
                    // Unlike the other two events, the progress payload is an anonymous
                    // UTSJSONObject subclass with typed fields rather than a _uO map.
                    var position: Number = pos
                    var duration: Number = dur
                }
                `$emit`("progress", e)
            },
            { code, msg -> `$emit`("error", _uO("code" to code, "message" to msg)) }
        )
        return view
    }

    override fun NVUnloaded() {
        try {
            // A failed release is logged and not rethrown, so unloading still finishes.
            LingguoPlayerBridge.release(`$el` as View)
        } catch (e: Throwable) { console.error("[lingguo-player] NVUnloaded release error: $e") }
    }

    // ---------- 外部方法 ----------

    @JSMethod(uiThread = false)
    open fun playSource(url: String, mediaId: String, cacheKey: String) {
        // JS passes url before mediaId, but the bridge takes mediaId before url.
        LingguoPlayerBridge.playSource(`$el` as View, mediaId, url, cacheKey)
    }

    @JSMethod(uiThread = false)
    open fun play() {
        // Every play() with a non-empty src sends setDataSource again before playing.
        val view = `$el` as View
        // 已设置 src 时先接通数据源再播放
        if (src.isNotEmpty()) LingguoPlayerBridge.setDataSource(view, mediaId, src, cacheKey)
        LingguoPlayerBridge.play(view)
    }

    @JSMethod(uiThread = false)
    open fun pause() { LingguoPlayerBridge.pause(`$el` as View) }

    @JSMethod(uiThread = false)
    open fun resume() { LingguoPlayerBridge.resume(`$el` as View) }

    /**
     * The fractional part is dropped, so 1500.9 becomes 1500 ms.
     */
    @JSMethod(uiThread = false)
    open fun seekTo(ms: Number) { LingguoPlayerBridge.seekTo(`$el` as View, ms.toLong()) }

    @JSMethod(uiThread = false)
    open fun stop() { LingguoPlayerBridge.stop(`$el` as View) }

    @JSMethod(uiThread = false)
    open fun setMuted(muted: Boolean) { LingguoPlayerBridge.setMuted(`$el` as View, muted) }

    @JSMethod(uiThread = false)
    open fun setRadius(rpx: Number) { LingguoPlayerBridge.setCornerRadius(`$el` as View, rpx.toLong()) }

    @JSMethod(uiThread = false)
    open fun setRate(rate: Number) { LingguoPlayerBridge.setRate(`$el` as View, rate.toDouble()) }

    // ---------- 属性 ----------

    @WXComponentProp(name = "src")
    open fun componentSetSrc(value: String) { src = value; `$componentWatchDispatch`("src", value) }

    /**
     * Each prop setter stores the value first and then dispatches a watch event under the same
     * prop name.
     */
    @WXComponentProp(name = "mediaId")
    open fun componentSetMediaId(value: String) { mediaId = value; `$componentWatchDispatch`("mediaId", value) }

    @WXComponentProp(name = "cacheKey")
    open fun componentSetCacheKey(value: String) { cacheKey = value; `$componentWatchDispatch`("cacheKey", value) }

    @WXComponentProp(name = "autoplay")
    open fun componentSetAutoplay(value: Boolean) { autoplay = value; `$componentWatchDispatch`("autoplay", value) }
}
