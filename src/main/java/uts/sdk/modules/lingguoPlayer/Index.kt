/*
 * Wraps player setup, media preloading and global pause for JS. Each call validates its input or
 * falls back to a default, then hands off to LingguoPlayerInit, LingguoPlayerPreload or
 * LingguoPlayerBridge. Any thrown error becomes a console message instead of reaching JS.
 */
package uts.sdk.modules.lingguoPlayer

import io.dcloud.uts.compareTo
import io.dcloud.uts.console

fun initPlayer(licenceUrl: String, licenceKey: String, cacheMaxSizeMb: Number) {
	// With an empty URL or key, configure is never called and only an error is logged.
	if (licenceUrl.length == 0 || licenceKey.length == 0) {
		console.error("[lingguo-player] initPlayer: licenceUrl/licenceKey required");
		return;
	}
	// 缓存容量默认 300MB；传入值 <= 0 时使用默认值。
	var size = cacheMaxSizeMb;
	if (cacheMaxSizeMb <= 0) {
		size = 300;
	}
	try {
		// toInt truncates fractional sizes, so 1.8 is sent as 1.
		LingguoPlayerInit.configure(licenceUrl, licenceKey, size.toInt());
	} catch (e: Throwable) {
		console.error("[lingguo-player] initPlayer error: " + e);
	}
}

fun preloadMedia(url: String, sizeMb: Number): Number {
	if (url.length == 0) {
		// -1 signals failure to JS, both for an empty url and for a thrown error; otherwise the
		// value from LingguoPlayerPreload.start is returned unchanged.
		return -1;
	}
	// 单视频预缓存体积：默认 2MB；传入值 <= 0 时使用默认值。
	var size = sizeMb;
	if (sizeMb <= 0) {
		size = 2;
	}
	try {
		return LingguoPlayerPreload.start(url, size.toInt());
	} catch (e: Throwable) {
		console.error("[lingguo-player] preloadMedia error: " + e);
		return -1;
	}
}

fun cancelPreload(taskId: Number) {
	try {
		// Any error thrown by stop is logged and swallowed.
		LingguoPlayerPreload.stop(taskId.toInt());
	} catch (e: Throwable) {
		console.error("[lingguo-player] cancelPreload error: " + e);
	}
}

/**
 * pauseAll(reason)：全局暂停所有活跃播放器。
 */
fun pauseAllPlayers(reason: String) {
	try {
		LingguoPlayerBridge.pauseAll(reason);
	} catch (e: Throwable) {
		console.error("[lingguo-player] pauseAllPlayers error: " + e);
	}
}

// ====== JS 调用入口 ======
fun initPlayerByJs(licenceUrl: String, licenceKey: String, cacheMaxSizeMb: Number): Unit {
	initPlayer(licenceUrl, licenceKey, cacheMaxSizeMb);
}

/**
 * The -1 failure value passes through to JS unchanged.
 */
fun preloadMediaByJs(url: String, sizeMb: Number): Number {
	return preloadMedia(url, sizeMb);
}

fun cancelPreloadByJs(taskId: Number): Unit {
	cancelPreload(taskId);
}

fun pauseAllPlayersByJs(reason: String): Unit {
	pauseAllPlayers(reason);
}
