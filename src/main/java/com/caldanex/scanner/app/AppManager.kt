/*
 * Process-wide singleton that keeps live activities in a lazily created LinkedList in insertion
 * order, so the last entry is the newest and the top. The lifecycle callbacks add activities on
 * create, remove them on destroy, and set or clear the current one on resume and stop. The kill
 * methods take entries off the list before finishing them. Writes synchronise on the AppManager
 * class object, the same lock getInstance uses, while lookups read the list unlocked and treat a
 * null list as empty.
 */
package com.caldanex.scanner.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Message

import timber.log.Timber

import java.util.LinkedList

class AppManager private constructor() {
    private val tag: String = AppManager::class.java.simpleName
    /**
     * Used as the fallback context in startActivity and to build intents in startActivityOfClass,
     * so it must be set before either runs.
     */
    private var application: Application? = null

    fun setApplication(application: Application?): AppManager? {
        this.application = application
        return instance
    }

    fun setCurrentActivity(currentActivity: Activity?) {
        this.currentActivity = currentActivity
    }

    fun getCurrentActivity(): Activity? {
        return currentActivity
    }

    /**
     * Kept separate from the list: set in onActivityResumed and cleared in onActivityStopped only
     * when the stopped activity is still this one.
     */
    private var currentActivity: Activity? = null

    fun isActivityClassLive(activityClass: Class<*>): Boolean {
        if (this.activityList == null) {
            Timber.tag(this.tag).w("mActivityList == null when activityClassIsLive(Class)")
            return false
        }
        var activity: Activity
        val iterator = this.activityList!!.iterator()
        do {
            if (!iterator.hasNext()) {
                return false
            }
            activity = iterator.next()
        } while (activity.javaClass != activityClass)
        return true
    }

    fun isActivityInstanceLive(activity: Activity): Boolean {
        if (this.activityList == null) {
            Timber.tag(this.tag).w("mActivityList == null when activityInstanceIsLive(Activity)")
            return false
        }
        return activityList!!.contains(activity)
    }

    fun addActivity(activity: Activity) {
        synchronized(AppManager::class.java) {
            val list = this@AppManager.getActivityList()
            // Duplicate adds are ignored, so each instance appears at most once and a single
            // remove clears it.
            if (!list.contains(activity)) {
                list.add(activity)
            }
            return
        }
    }

    fun clearActivities() {
        activityList!!.clear()
        activityList = null
        currentActivity = null
        application = null
    }

    fun exitApp() {
        try {
            this.killAllActivities()
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(0)
            return
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Scans from the oldest entry, so with several instances of the class the earliest added is
     * returned.
     */
    fun findActivity(activityClass: Class<*>): Activity? {
        if (this.activityList == null) {
            Timber.tag(this.tag).w("mActivityList == null when findActivity(Class)")
            return null
        }
        val iterator = this.activityList!!.iterator()
        var activity: Activity

        do {
            if (!iterator.hasNext()) {
                return null
            }
            activity = iterator.next()
        } while (activity.javaClass != activityClass)
        return activity
    }

    fun getActivityList(): MutableList<Activity> {
        if (this.activityList == null) {
            this.activityList = LinkedList<Activity>()
        }
        // Returns the live list itself, so callers that change it change the registry, outside the
        // lock unless they take it themselves.
        return activityList!!
    }

    protected fun getTag(): String {
        return this.tag
    }

    fun getTopActivity(): Activity? {
        if (this.activityList == null) {
            Timber.tag(this.tag).w("mActivityList == null when getTopActivity()")
            return null
        }
        if (this.activityList!!.size > 0) {
            // The last index is the newest: for [A, B, C], size 3 gives index 2, which is C.
            return this.activityList!!.get(-1 + this.activityList!!.size)
        }
        return null
    }

    fun killActivity(activityClass: Class<*>) {
        if (this.activityList == null) {
            Timber.tag(this.tag).w("mActivityList == null when killActivity(Class)")
            return
        }
        synchronized(AppManager::class.java) {
            val iterator = this@AppManager.getActivityList().iterator()
            while (iterator.hasNext()) {
                val activity = iterator.next()
                if (activity.javaClass != activityClass) {
                    continue
                }
                // Removing through the iterator avoids a ConcurrentModificationException. Removing
                // before finish means the later onActivityDestroyed call finds nothing left to
                // remove.
                iterator.remove()
                activity.finish()
            }
            return
        }
    }

    fun killAllActivities() {
        synchronized(AppManager::class.java) {
            val iterator = this@AppManager.getActivityList().iterator()
            while (iterator.hasNext()) {
                val activity = iterator.next()
                iterator.remove()
                activity.finish()
            }
            return
        }
    }

    fun killAllActivitiesExcept(vararg excludeActivityClasses: Class<*>) {
        val excludeClassList = excludeActivityClasses.toList()
        synchronized(AppManager::class.java) {
            val iterator = this@AppManager.getActivityList().iterator()
            while (iterator.hasNext()) {
                val activity = iterator.next()
                // Matches exact runtime classes, so an excluded base class does not protect its
                // subclasses.
                if (excludeClassList.contains(activity.javaClass)) {
                    continue
                }
                iterator.remove()
                activity.finish()
            }
            return
        }
    }

    fun killAllActivitiesExceptNames(vararg excludeActivityName: String) {
        val excludeNameList = excludeActivityName.toList()
        synchronized(AppManager::class.java) {
            val iterator = this@AppManager.getActivityList().iterator()
            while (iterator.hasNext()) {
                val activity = iterator.next()
                // Compares fully qualified names from Class.name, e.g. "com.example.MainActivity"
                // rather than the simple name.
                if (excludeNameList.contains(activity.javaClass.name)) {
                    continue
                }
                iterator.remove()
                activity.finish()
            }
            return
        }
    }

    fun removeActivityAt(index: Int): Activity? {
        if (this.activityList == null) {
            Timber.tag(this.tag).w("mActivityList == null when removeActivity(int)")
            return null
        }
        synchronized(AppManager::class.java) {
            var activity: Activity?
            if ((index < 0) || (index >= this@AppManager.activityList!!.size)) {
                activity = null
            } else {
                activity = activityList!!.removeAt(index)
            }
            return activity
        }
    }

    fun removeActivity(activity: Activity) {
        if (this.activityList == null) {
            Timber.tag(this.tag).w("mActivityList == null when removeActivity(Activity)")
            return
        }
        synchronized(AppManager::class.java) {
            if (this@AppManager.activityList!!.contains(activity)) {
                this@AppManager.activityList!!.remove(activity)
            }
            return
        }
    }

    fun startActivity(intent: Intent) {

        // With no tracked activity there is no activity context, so the intent's flags are
        // overwritten and it is started from the application.
        if (getTopActivity() == null) {
            Timber.tag(tag).w("mCurrentActivity == null when startActivity(Intent)")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            application!!.startActivity(intent)
            return
        }
        val topActivity = getTopActivity()
        topActivity!!.startActivity(intent)

    }

    fun startActivityOfClass(activityClass: Class<*>?) {
        this.startActivity(Intent(this.application, activityClass))
    }

    @Deprecated("")
    interface HandleListener {
        fun handle(appManager: AppManager?, message: Message?)
    }

    private var activityList: MutableList<Activity>? = null

    companion object {
        const val NOT_ADD_ACTIVITY_LIST_EXTRA = "is_not_add_activity_list"

        @Volatile
        private var instance: AppManager? = null

        fun getInstance(): AppManager {
            if (instance == null) {
                synchronized(AppManager::class.java) {
                    if (instance == null) {
                        instance = AppManager()
                    }
                }
            }
            return instance!!
        }
    }
}
