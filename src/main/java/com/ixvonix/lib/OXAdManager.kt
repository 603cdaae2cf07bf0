/*
 * Caches banner ad loads, keyed either by an ad id string or by an OXAdType, so that a banner can
 * be requested early and handed out later as a ready view. Each OXRequestTask inflates its own
 * banner layout and starts the load through OXCacheBannerView. The banner's callbacks move the
 * task's status from LOADING to SUCCESS or FAIL. Callers call loadOXAd first, may poll
 * isOXAdLoaded or isOXAdLoading, and then call consumeOXAd, which removes the task and returns the
 * view only if it succeeded. Load, result, click, show and discard steps also log analytics events
 * under the task's koalaItem.
 */
package com.ixvonix.lib

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.norrilin.effect.name.avatar.R
import kk.octopusx.mraid.OXCacheBannerView

object OXAdManager {

    /**
     * A task starts as IDLE and becomes LOADING once startToLoad has issued the request. SUCCESS
     * or FAIL is set only by the load callbacks, and no code here returns a task to IDLE.
     */
    enum class OXRequestStatus {
        IDLE,
        LOADING,
        SUCCESS,
        FAIL,
    }

    /**
     * onShow and onOpen have empty defaults, so an implementer only has to handle success and
     * failure.
     */
    interface OXRequestCallback {
        fun onSuccess()
        fun onFail(error: Throwable)
        fun onShow() {}
        fun onOpen() {}
    }

    /**
     * Holds one banner view and one load attempt; a failed task is never reloaded, and the manager
     * replaces it with a new instance instead.
     */
    class OXRequestTask(
            val adId: String,
            val koalaItem: String,
            val callback: OXRequestCallback?,
            private val layoutHeightInPixel: Int,
    ) {

        constructor(oxAdType: OXAdType, callback: OXRequestCallback?, heightInPixel: Int) : this(
                adId = oxAdType.adId,
                koalaItem = oxAdType.koalaItem,
                callback = callback,
                layoutHeightInPixel = heightInPixel)

        private val oxBannerLayout: View

        private var status: OXRequestStatus

        /**
         * The layout is inflated when the task is constructed, with no parent; the !! throws a
         * NullPointerException if AppContextHolder holds no context yet, so tasks must only be
         * created after it is set.
         */
        init {
            status = OXRequestStatus.IDLE
            val context = AppContextHolder.getAppContext()!!
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            oxBannerLayout = layoutInflater.inflate(R.layout.layout_all_apps_oxbanner, null)
        }

        val isReady: Boolean
            get() = status === OXRequestStatus.SUCCESS

        val isLoading: Boolean
            get() = status === OXRequestStatus.LOADING

        fun startToLoad(context: Context) {
            AdLogger.debug(LOG_TAG, "OXAdManager.startToLoad, adId: $adId")
            val appContext = AppContextHolder.getAppContext()!!
            val bannerContainer = oxBannerLayout.findViewById<View>(R.id.oxbanner) as OXCacheBannerView
            val request = AdRequest2.create(appContext, OX_REQUEST_TYPE, adId)
            // Existing layout params on the banner are reused, and only their height is
            // overwritten; otherwise new params with wrap_content for both dimensions are created.
            val lp = bannerContainer.layoutParams ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A height of -1, as passed for most ads, fails the > 0 check and gives WRAP_CONTENT;
            // a height of 150 gives exactly 150 pixels.
            lp.height = if (layoutHeightInPixel > 0) layoutHeightInPixel else ViewGroup.LayoutParams.WRAP_CONTENT
            bannerContainer.layoutParams = lp
            // The banner's callbacks map to this manager's events: onStart reports a click through
            // onOpen, onTimeout marks the task ready, onError marks it failed, and onFinish
            // reports onShow.
            bannerContainer.loadAd(request, object : RetryCallback {
                override fun onStart() {
                    AdLogger.debug(LOG_TAG, "onOpen")
                    callback?.onOpen()
                    Analytics.logEvent(appContext.applicationContext, "ox_banner_ad", koalaItem, "click", null)
                }

                override fun onTimeout() {
                    AdLogger.debug(LOG_TAG, "OXAdManager.onReady, adId: $adId")
                    // This is the only place a task becomes SUCCESS, which is what isReady and
                    // consumeOXAd rely on.
                    status = OXRequestStatus.SUCCESS
                    callback?.onSuccess()
                    Analytics.logEvent(appContext.applicationContext, "ox_banner_ad", koalaItem, "success", null)
                }

                override fun onError(code: Int, message: String?) {
                    AdLogger.error(LOG_TAG, "OXAdManager.onError, code: $code, message: $message, adId: $adId")
                    status = OXRequestStatus.FAIL
                    // The error code is only logged, and the exception carries just the message,
                    // which may be null.
                    callback?.onFail(RuntimeException(message))
                    Analytics.logEvent(appContext.applicationContext, "ox_banner_ad", koalaItem, "fail", null)
                }

                override fun onFinish() {
                    AdLogger.debug(LOG_TAG, "onShow")
                    callback?.onShow()
                    Analytics.logEvent(appContext.applicationContext, "ox_banner_ad", koalaItem, "show", null)
                }
            })
            status = OXRequestStatus.LOADING
            Analytics.logEvent(appContext.applicationContext, "ox_banner_ad", koalaItem, "load", null)
        }

        /**
         * Only records a "discard" event for a task that never finished; a failed or ready task
         * logs nothing here.
         */
        fun discardUnfinishedRequest(context: Context) {
            if (status === OXRequestStatus.IDLE || status === OXRequestStatus.LOADING) {
                Analytics.logEvent(context.applicationContext, "ox_banner_ad", koalaItem, "discard", null)
            }
        }

        /**
         * With show true, showLoadedAd() is called on the banner before the view is returned;
         * consumeOXAd always passes true.
         */
        fun getBannerLayout(show: Boolean = false): View {
            if (show) {
                val bannerContainer = oxBannerLayout.findViewById<View>(R.id.oxbanner) as OXCacheBannerView
                bannerContainer.showLoadedAd()
            }
            return oxBannerLayout
        }
    }

    private val LOG_TAG = "aj"

    /**
     * This map is kept apart from the id-keyed one, so loading the same ad by type and by id
     * creates two independent tasks.
     */
    @Deprecated(message = "Deprecated by applying ModuleAdLoader")
    private val mCachedTypeTasksMap: MutableMap<OXAdType, OXRequestTask> = LinkedHashMap()

    private val mCachedTasksMap: MutableMap<String, OXRequestTask> = LinkedHashMap()

    const val OX_REQUEST_TYPE = "banner"

    @Deprecated(message = "Deprecated by applying ModuleAdLoader")
    fun loadOXAd(oxAdType: OXAdType, callback: OXRequestCallback?) {
        val context = AppContextHolder.getAppContext()!!
        val requestTask = mCachedTypeTasksMap[oxAdType]
        // As in the adId overload, a failed task is replaced by a fresh one.
        if (requestTask == null || !requestTask.isReady && !requestTask.isLoading) {
            val task = OXRequestTask(oxAdType, callback, -1)
            task.startToLoad(context)
            mCachedTypeTasksMap[oxAdType] = task
        } else if (requestTask.isReady) {
            callback?.onSuccess()
        }
    }

    @Deprecated(message = "Deprecated by applying ModuleAdLoader")
    fun consumeOXAd(oxAdType: OXAdType): View? {
        val context = AppContextHolder.getAppContext()!!
        val requestTask = mCachedTypeTasksMap[oxAdType]
        var readyTask: OXRequestTask? = null
        if (requestTask != null) {
            if (requestTask.isReady) {
                readyTask = requestTask
            } else {
                // 旧的请求未完成，就开启了新的请求。把旧的请求销毁掉。统计起来
                requestTask.discardUnfinishedRequest(context)
            }
        }
        // The entry is removed even when the ad was not ready, so the next load for this type
        // always starts a new request.
        mCachedTypeTasksMap.remove(oxAdType)
        return readyTask?.getBannerLayout(true)
    }

    @Deprecated(message = "Deprecated by applying ModuleAdLoader")
    fun isOXAdLoaded(oxAdType: OXAdType): Boolean {
        val requestTask = mCachedTypeTasksMap[oxAdType]
        return requestTask != null && requestTask.isReady
    }

    fun loadOXAd(adId: String, koalaItem: String, callback: OXRequestCallback?) {
        val context = AppContextHolder.getAppContext()!!
        val requestTask = mCachedTasksMap[adId]

        // Only the "allapps_banner_ad" item gets a fixed height from resources; every other item
        // passes -1 and ends up with wrap_content.
        val heightInPixel = if (TextUtils.equals("allapps_banner_ad", koalaItem)) {
            AppContextHolder.getAppContext()!!.resources.getDimensionPixelSize(R.dimen.all_apps_ox_banner_height)
        } else {
            -1
        }

        if (requestTask != null) {
            if (requestTask.isReady) {
                // The new callback is told about success right away, while the cached task keeps
                // the callback it was created with.
                callback?.onSuccess()
            } else if (requestTask.isLoading) {
                // A duplicate load during loading is ignored, so only the callback given when the
                // task was created hears the result.
                return
            } else {
                // This branch is reached by a FAIL or IDLE task, which is replaced by a new task
                // with the new callback.
                val task = OXRequestTask(adId, koalaItem, callback, heightInPixel)
                task.startToLoad(context)
                mCachedTasksMap[adId] = task
            }
        } else {
            val task = OXRequestTask(adId, koalaItem, callback, heightInPixel)
            task.startToLoad(context)
            mCachedTasksMap[adId] = task
        }
    }

    fun consumeOXAd(adId: String): View? {
        val context = AppContextHolder.getAppContext()!!
        val requestTask = mCachedTasksMap[adId]
        var readyTask: OXRequestTask? = null
        if (requestTask != null) {
            if (requestTask.isReady) {
                readyTask = requestTask
            } else {
                // 旧的请求未完成，就开启了新的请求。把旧的请求销毁掉。统计起来
                requestTask.discardUnfinishedRequest(context)
            }
        }
        mCachedTasksMap.remove(adId)
        return readyTask?.getBannerLayout(true)
    }

    /**
     * Drops the cached task without logging a discard event, unlike consumeOXAd.
     */
    fun destroyOXAd(adId: String) {
        mCachedTasksMap.remove(adId)
    }

    fun isOXAdLoaded(adId: String): Boolean {
        val requestTask = mCachedTasksMap[adId]
        return requestTask != null && requestTask.isReady
    }

    fun isOXAdLoading(adId: String): Boolean {
        val requestTask = mCachedTasksMap[adId]
        return requestTask != null && requestTask.isLoading
    }
}
