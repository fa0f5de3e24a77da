/*
 * Connects the short-drama SDK's rewarded-ad requests to JS. The handler made by createHandler keeps
 * the SDK's result callback of the latest request and tells JS through onNeed; notifyAdResult hands
 * the ad outcome to that callback once, and clearCallback drops it.
 */
package uts.sdk.modules.lingboShortPlay

import com.lingbo.shortplay.sdk.RewardedAdCallback
import com.lingbo.shortplay.sdk.RewardedAdHandler

object ShortPlayHandlerBridge {
	private var pending: RewardedAdCallback? = null;

	fun createHandler(onNeed: (String, Number) -> Unit): RewardedAdHandler {
		return object : RewardedAdHandler {
			override fun onNeedRewardedAd(dramaId: String, unlockCount: Int, callback: RewardedAdCallback) {
				synchronized(this@ShortPlayHandlerBridge) {
					pending = callback;
				}
				onNeed(dramaId, unlockCount);
			}
		};
	}

	// Throws when no request is waiting; notifyShortPlayAdResult logs that.
	fun notifyAdResult(success: Boolean, cpm: String) {
		val callback = synchronized(this) {
			val kept = pending ?: throw IllegalStateException("no rewarded ad request is waiting");
			pending = null;
			kept;
		};
		callback.onResult(success, cpm);
	}

	@Synchronized
	fun clearCallback() {
		pending = null;
	}
}
