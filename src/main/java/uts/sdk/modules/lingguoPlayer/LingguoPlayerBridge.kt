/*
 * Lets JS drive native player views through one singleton. create builds a
 * LingguoPlayerController. Every other per-view method first resolves a controller from the view
 * it is given, then forwards the call. If the view is neither a controller nor a ViewGroup with
 * one as a direct child, the call becomes a logged no-op rather than a failed cast. pauseAll is
 * the only method that needs no view; it goes straight to LingguoPlayerRuntime.
 */
package uts.sdk.modules.lingguoPlayer

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup

// 原生封装层：JS 侧经由此对象操作播放器视图。
object LingguoPlayerBridge {
	// 取出 view 本身或其直接子 view 中的 LingguoPlayerController；找不到时打日志并返回 null。
	private fun asController(view: View, where: String): LingguoPlayerController? {
		// The lookup goes one level deep: the first matching direct child wins, and grandchildren
		// are never searched.
		if (view is LingguoPlayerController) {
			return view;
		}
		if (view is ViewGroup) {
			var i = 0;
			while (i < view.childCount) {
				val child = view.getChildAt(i);
				if (child is LingguoPlayerController) {
					return child;
				}
				i = i + 1;
			}
		}
		Log.e("LGPlayer", "bridge." + where + " view is NOT LingguoPlayerController (强转会崩) class=" + view.javaClass.getName());
		return null;
	}

	fun create(context: Context): View {
		// The returned View is itself the controller, so later calls with it match the first check
		// in asController without scanning children.
		return LingguoPlayerController(context);
	}

	fun bindCallbacks(view: View, onState: (String) -> Unit, onProgress: (Long, Long) -> Unit, onError: (Long, String) -> Unit) {
		// If no controller is found, no callbacks are attached, and JS gets no state, progress or
		// error events for that view.
		asController(view, "bindCallbacks")?.setCallbacks(onState, onProgress, onError);
	}

	fun setDataSource(view: View, mediaId: String?, url: String, cacheKey: String?) {
		asController(view, "setDataSource")?.setDataSource(mediaId, url, cacheKey);
	}

	fun playSource(view: View, mediaId: String?, url: String, cacheKey: String?) {
		asController(view, "playSource")?.playSource(mediaId, url, cacheKey);
	}

	fun play(view: View) {
		asController(view, "play")?.play();
	}

	fun pause(view: View) {
		asController(view, "pause")?.pause();
	}

	fun resume(view: View) {
		asController(view, "resume")?.resume();
	}

	fun seekTo(view: View, ms: Long) {
		asController(view, "seekTo")?.seekTo(ms);
	}

	fun stop(view: View) {
		asController(view, "stop")?.stop();
	}

	fun release(view: View) {
		asController(view, "release")?.release();
	}

	// 静音开关：true=静音，false=放开。
	fun setMuted(view: View, muted: Boolean) {
		asController(view, "setMuted")?.setMuted(muted);
	}

	// 倍速播放。
	fun setRate(view: View, rate: Double) {
		// The Double rate is narrowed to Float before it is forwarded.
		asController(view, "setRate")?.setRate(rate.toFloat());
	}

	// rpx 圆角直通 setCornerRadius。
	fun setCornerRadius(view: View, rpx: Long) {
		asController(view, "setCornerRadius")?.setCornerRadius(rpx);
	}

	// 全局暂停转发（委托 LingguoPlayerRuntime）。
	fun pauseAll(reason: String) {
		LingguoPlayerRuntime.pauseAll(reason);
	}

}
