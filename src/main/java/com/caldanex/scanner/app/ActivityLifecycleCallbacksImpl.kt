/*
 * Tracks activity lifecycle events for the whole process. Created activities are registered with
 * AppManager unless their intent opts out. Resumed ones become the current activity, and destroyed
 * ones are removed. A shared started counter detects foreground and background switches: the first
 * start begins the report heartbeat and config load, and the last stop stops and reports. On an
 * activity's first start it also wires the layout's base_toolbar as the action bar.
 */
package com.caldanex.scanner.app

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.caldanex.scanner.R
import com.caldanex.scanner.config.AppConfigUtil
import com.caldanex.scanner.datareport.DataReportManager
import com.caldanex.scanner.view.TitleBarView

import timber.log.Timber

class ActivityLifecycleCallbacksImpl : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Counts activities between onStart and onStop. The next activity starts before the
         * previous one stops, so moving between screens never drops the count to zero.
         */
        private var startedCount = 0
        fun isInForeground()= startedCount > 0
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Timber.i("$activity - onActivityCreated ")
        // A null intent or an absent extra yields false, so activities are tracked unless they
        // explicitly set the extra to true.
        val notAddActivityList =
            activity.intent?.getBooleanExtra(AppManager.NOT_ADD_ACTIVITY_LIST_EXTRA, false)
                ?: false
        if (!notAddActivityList) {
            AppManager.getInstance().addActivity(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        Timber.i("$activity - onActivityDestroyed")
        AppManager.getInstance().removeActivity(activity)
        activity.intent.removeExtra("isInitToolbar")
    }

    override fun onActivityPaused(activity: Activity) {
        Timber.i("$activity - onActivityPaused")
    }

    override fun onActivityResumed(activity: Activity) {
        Timber.i("$activity - onActivityResumed")
        AppManager.getInstance().setCurrentActivity(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Timber.i("$activity - onActivitySaveInstanceState")
    }

    override fun onActivityStarted(activity: Activity) {

        if (++startedCount == 1) {

            //进入前台
            Timber.i("进入前台")
            DataReportManager.getInstance().startHeartbeat()
            AppConfigUtil.loadIfAbsent()
        }

        Timber.i("$activity - onActivityStarted")
        // The intent extra marks toolbar setup as done, so later restarts of the same activity
        // skip it. onActivityDestroyed removes the marker, which resets this guard.
        if (activity.intent.getBooleanExtra("isInitToolbar", false).not()) {
            activity.intent.putExtra("isInitToolbar", true)
            val toolbar = activity.findViewById<TitleBarView>(R.id.base_toolbar)
            toolbar?.let {
                when {
                    activity is AppCompatActivity -> activity.setSupportActionBar(it)
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> (
                        activity.findViewById<View>(R.id.base_toolbar) as? android.widget.Toolbar
                    )?.let { platformToolbar -> activity.setActionBar(platformToolbar) }
                }
                if (toolbar.navigationIcon != null) {
                    toolbar.setNavigationOnClickListener {
                        activity.onBackPressed()
                    }
                }
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        Timber.i("$activity - onActivityStopped")
        // Cleared only if this is still the same instance, because the next activity has usually
        // resumed before this one stops and must stay current.
        if(AppManager.getInstance().getCurrentActivity() == activity) {
            AppManager.getInstance().setCurrentActivity(null)
        }
        // Example: A starts (1), B starts (2), A stops (1), B stops (0); only B's stop triggers
        // the report.
        if (--startedCount <= 0) {
            //进入后台
            DataReportManager.getInstance().stopAndReport()
            Timber.i("进入后台")
        }
    }
}
