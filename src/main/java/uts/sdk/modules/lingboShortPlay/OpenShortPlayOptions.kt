/*
 * Describes the optional settings JS passes to openShortPlay; every member is nullable, and when
 * it is absent the default path is used.
 */
package uts.sdk.modules.lingboShortPlay

// JS 传入的 options：复用 uni-promise 约定中的 complete / success / fail，并额外支持 onNeedRewardedAd
/**
 * 打开短剧时的可选参数
 *
 * @property onNeedRewardedAd 宿主自定义变现场景下使用的激励广告回调
 * @property complete 接口调用结束时调用（无论成功失败）
 * @property success  接口调用成功时调用
 * @property fail     接口调用失败时调用
 */
interface OpenShortPlayOptions {
	var onNeedRewardedAd: ((info: Any) -> Unit)?;
	/**
	 * freeSet and lockSet are truncated with toInt before reaching ShortPlay.open.
	 */
	var freeSet: Number?;
	var lockSet: Number?;
	var complete: ((res: Any) -> Unit)?;
	var success: ((res: Any) -> Unit)?;
	var fail: ((res: Any) -> Unit)?;
}
