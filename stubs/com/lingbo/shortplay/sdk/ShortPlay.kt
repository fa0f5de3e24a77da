/*
 * Stand-in for the short-drama SDK (com.lingbo.shortplay.sdk), a content and ad service that no
 * registry serves. It keeps what it is given and shows no content. open records the drama page
 * (activity, free episodes, episodes unlocked per ad) and then stands for the viewer reaching the
 * first locked episode: with a rewarded-ad handler set it asks the handler for an ad, and a
 * successful result unlocks that many episodes; without one it logs that its built-in ad is used.
 */
package com.lingbo.shortplay.sdk

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.fragment.app.FragmentActivity

/** The host's answer to one rewarded-ad request; only the first answer counts. */
interface RewardedAdCallback {
    fun onResult(success: Boolean, cpm: String)
}

/** Shows the host's own rewarded ad when an episode is to be unlocked. */
interface RewardedAdHandler {
    fun onNeedRewardedAd(dramaId: String, unlockCount: Int, callback: RewardedAdCallback)
}

object ShortPlay {
    private const val TAG = "ShortPlay"
    private const val DEFAULT_FREE_EPISODES = 10
    private const val DEFAULT_UNLOCK_PER_AD = 1

    private val mainHandler = Handler(Looper.getMainLooper())
    private var application: Application? = null
    private var rewardedAdHandler: RewardedAdHandler? = null
    private var lastPageId = 0

    @JvmStatic
    fun init(application: Application) {
        this.application = application
        Log.i(TAG, "init")
    }

    @JvmStatic
    fun setRewardedAdHandler(handler: RewardedAdHandler?) {
        rewardedAdHandler = handler
    }

    @JvmStatic
    fun open(activity: FragmentActivity) {
        open(activity, DEFAULT_FREE_EPISODES, DEFAULT_UNLOCK_PER_AD)
    }

    @JvmStatic
    fun open(activity: FragmentActivity, freeEpisodes: Int) {
        open(activity, freeEpisodes, DEFAULT_UNLOCK_PER_AD)
    }

    @JvmStatic
    fun open(activity: FragmentActivity, freeEpisodes: Int, unlockPerAd: Int) {
        check(application != null && application === activity.application) { "ShortPlay.init was not called" }
        val dramaId = "drama-" + (++lastPageId)
        Log.i(TAG, "open $dramaId in ${activity.javaClass.simpleName}: free=$freeEpisodes, unlockPerAd=$unlockPerAd")
        mainHandler.post { reachLockedEpisode(dramaId, freeEpisodes, unlockPerAd) }
    }

    private fun reachLockedEpisode(dramaId: String, freeEpisodes: Int, unlockPerAd: Int) {
        val handler = rewardedAdHandler
        if (handler == null) {
            Log.i(TAG, "$dramaId: episode ${freeEpisodes + 1} is locked, built-in ad used")
            return
        }
        handler.onNeedRewardedAd(dramaId, unlockPerAd, object : RewardedAdCallback {
            private var answered = false

            override fun onResult(success: Boolean, cpm: String) {
                if (answered) return
                answered = true
                if (success) {
                    Log.i(TAG, "$dramaId: ad done (cpm=$cpm), unlocked $unlockPerAd, ${freeEpisodes + unlockPerAd} episodes open")
                } else {
                    Log.i(TAG, "$dramaId: ad failed, episode ${freeEpisodes + 1} stays locked")
                }
            }
        })
    }
}
