/*
 * Exposes the short-drama SDK to JS. initShortPlay hands the app Application to ShortPlay.init.
 * openShortPlay takes the current FragmentActivity, installs or clears the rewarded-ad handler,
 * calls one of four ShortPlay.open overloads and reports through success, fail and complete. When
 * onNeedRewardedAd is given, the handler built by ShortPlayHandlerBridge forwards each unlock
 * request to JS as an info object plus a done function. done and the JS notify entry both route
 * the ad outcome to ShortPlayHandlerBridge.notifyAdResult. The handler held by ShortPlay and the
 * bridge callback are shared state: each open replaces them, and reset clears both.
 */
package uts.sdk.modules.lingboShortPlay

import android.app.Application
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.lingbo.shortplay.sdk.ShortPlay

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.toString

/**
 * 灵播短剧 SDK - Android 入口实现（UTS Android）
 *
 * 负责：
 * - 维护 error code → 文案
 * - 初始化短剧 SDK（ShortPlay.init）
 * - 打开短剧
 * - 广告处理器代理（ShortPlayHandlerBridge）
 * - 广告结果回传、重置处理器
 */

val UniErrorSubject: String = "lingbo-short-play"

// error code 到错误文案的映射表
val ShortPlayErrors: Map<Number, String> = Map<Number, String>(
	_uA(
		_uA(9010101, "参数错误"),
		_uA(9010102, "短剧SDK启动失败"),
		_uA(9010103, "打开短剧页面失败"),
	),
);

// 统一日志 tag
val TAG: String = "LingboShortPlay";

// 输出到 JS 控制台，按 level 区分 error / warn / log
fun spConsole(level: String, msg: String) {
	try {
		// Only "E" and "W" map to error and warn; any other level, including the "I" sent by
		// spLogI, goes to console.log.
		if (level == "E") {
			console.error("[" + TAG + "] " + msg);
		} else if (level == "W") {
			console.warn("[" + TAG + "] " + msg);
		} else {
			console.log("[" + TAG + "] " + msg);
		}
	} catch (e: Throwable) {
		// 日志本身失败不影响逻辑
	}
}

/**
 * Writes to Logcat and to the JS console, so native and JS logs show the same lines; spLogE does
 * the same at error level.
 */
fun spLogI(msg: String) {
	Log.i(TAG, msg);
	spConsole("I", msg);
}

fun spLogE(msg: String) {
	Log.e(TAG, msg);
	spConsole("E", msg);
}

/**
 * 初始化短剧 SDK
 */
fun initShortPlay(): Unit {
	// A null context is only logged and init is skipped; the caller is never told, since the
	// function returns Unit and every Throwable from ShortPlay.init is caught.
	val application = UTSAndroid.getAppContext() as Application?;
	if (application == null) {
		spLogE("[initShortPlay] app context is null");
		return;
	}
	try {
		ShortPlay.init(application);
		spLogI("[initShortPlay] ShortPlay.init done");
	} catch (e: Throwable) {
		spLogE("[initShortPlay] error: " + e);
	}
}

fun openShortPlay(options: OpenShortPlayOptions? = null): Unit {
	val hasCallback = options?.onNeedRewardedAd != null;
	spLogI("[openShortPlay] enter, hasOnNeedRewardedAd=" + hasCallback);
	val activity = UTSAndroid.getUniActivity() as FragmentActivity?;
	if (activity == null) {
		spLogE("[openShortPlay] getUniActivity is null");
		// fail runs before complete with the same object, in the same order as the catch branch;
		// the reason is appended to the errMsg built for code 9010103.
		val failRes = ShortPlayFailImpl(9010103);
		failRes.errMsg = failRes.errMsg + ": activity is null";
		options?.fail?.invoke(failRes);
		options?.complete?.invoke(failRes);
		return;
	}
	try {
		if (hasCallback) {
			spLogI("[openShortPlay] has custom rewarded handler, clear old callbacks");
			// 存在自定义变现处理器时：先清理旧回调，用 onNeedRewardedAd 创建新处理器并挂到 ShortPlay 上
			ShortPlayHandlerBridge.clearCallback();
			// The !! cannot throw here, because hasCallback already confirmed both options and
			// onNeedRewardedAd.
			val cb = options!!.onNeedRewardedAd!!;
			// The lambda runs each time the SDK asks for a rewarded ad, not now; it captures cb,
			// so requests reach the callback from the latest open call that supplied one.
			val rewardedHandler = ShortPlayHandlerBridge.createHandler({ dramaId: String, unlockCount: Number ->
				spLogI("[openShortPlay] onNeedRewardedAd invoked, dramaId=" + dramaId + ", unlockCount=" + unlockCount.toString(10));
				val info = _uO("dramaId" to dramaId, "unlockCount" to unlockCount);
				// 宿主广告结束后经 done 回传结果
				val done = fun(success: Boolean, cpm: String) {
					notifyShortPlayAdResult(success, cpm);
				};
				// JS receives { info: { dramaId, unlockCount }, done }, and calling done(true,
				// cpm) has the same effect as calling notifyShortPlayAdResult(true, cpm).
				cb(_uO("info" to info, "done" to done));
			});
			spLogI("[openShortPlay] set custom rewarded handler via ShortPlay.setRewardedAdHandler");
			ShortPlay.setRewardedAdHandler(rewardedHandler);
		} else {
			spLogI("[openShortPlay] no custom rewarded handler, use built-in ads");
			// 未使用宿主自定义高阶变现能力时：显式将 handler 置空，统一走内置广告
			ShortPlay.setRewardedAdHandler(null);
		}

		// The two flags choose the overload: both set gives open(activity, free, lock), only
		// freeSet gives open(activity, free), only lockSet passes 5 followed by lockSet, and
		// neither gives open(activity). toInt truncates, so 3.7 becomes 3.
		val hasFree = options != null && options.freeSet != null;
		val hasUnlock = options != null && options.lockSet != null;
		if (hasFree && hasUnlock) {
			ShortPlay.open(activity, options!!.freeSet!!.toInt(), options.lockSet!!.toInt());
		} else if (hasFree) {
			ShortPlay.open(activity, options!!.freeSet!!.toInt());
		} else if (hasUnlock) {
			ShortPlay.open(activity, 5, options!!.lockSet!!.toInt());
		} else {
			ShortPlay.open(activity);
		}

		// The result is reported only after ShortPlay.open returns without throwing.
		val result = object : UTSJSONObject() {
			var opened: Boolean = true;
		};
		options?.success?.invoke(result);
		options?.complete?.invoke(result);
		spLogI("[openShortPlay] ShortPlay.open called");
	} catch (e: Throwable) {
		spLogE("[openShortPlay] error: " + e);
		val failRes = ShortPlayFailImpl(9010103);
		failRes.errMsg = failRes.errMsg + ": " + e;
		options?.fail?.invoke(failRes);
		options?.complete?.invoke(failRes);
	}
}

/**
 * 通知短剧 SDK 本次广告结果。
 *
 * @param success 是否成功
 * @param cpm 预期收益
 * @returns void
 */
fun notifyShortPlayAdResult(success: Boolean, cpm: String): Unit {
	spLogI("[notifyShortPlayAdResult] enter, success=" + success + ", cpm=" + cpm);
	// Errors from the bridge are only logged, so JS never learns whether the result was accepted.
	try {
		// 转交给 ShortPlayHandlerBridge
		ShortPlayHandlerBridge.notifyAdResult(success, cpm);
		spLogI("[notifyShortPlayAdResult] ShortPlayHandlerBridge.notifyAdResult called ok");
	} catch (e: Throwable) {
		spLogE("[notifyShortPlayAdResult] error: " + e);
	}
}

/**
 * 重置广告处理器
 *
 * @returns void
 */
fun resetShortPlayRewardHandler(): Unit {
	spLogI("[resetShortPlayRewardHandler] reset handler and callbacks");
	try {
		// 清理所有与广告处理器相关的状态（回调 + 短剧 SDK 内的引用）
		ShortPlay.setRewardedAdHandler(null);
		ShortPlayHandlerBridge.clearCallback();
	} catch (e: Throwable) {
		spLogE("[resetShortPlayRewardHandler] error: " + e);
	}
}

// JS 入口
fun initShortPlayByJs(): Unit {
	// Each JS entry delegates one-to-one with no extra checks.
	initShortPlay();
}

fun openShortPlayByJs(options: OpenShortPlayOptions? = null): Unit {
	openShortPlay(options);
}

fun notifyShortPlayAdResultByJs(success: Boolean, cpm: String): Unit {
	notifyShortPlayAdResult(success, cpm);
}

fun resetShortPlayRewardHandlerByJs(): Unit {
	resetShortPlayRewardHandler();
}
