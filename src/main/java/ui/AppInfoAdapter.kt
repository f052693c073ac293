package ui

import com.oplus.appbooster.common.AppInfo

/**
 * The booster screen's app list: shows the apps of a run and which one is being optimized.
 */
interface AppInfoAdapter {
    /**
     * Marks [appInfo] as the app being optimized and shows it at the top of the list; the app shown
     * before it is marked done.
     */
    fun updateOptimizing(appInfo: AppInfo)
}
