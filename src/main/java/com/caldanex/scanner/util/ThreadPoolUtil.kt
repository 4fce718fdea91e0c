/*
 * Hands runnables to one shared fixed pool of five threads, created with the lazily built
 * singleton that getInstance returns. After shutdown the same executor is kept, so later execute
 * calls are rejected and only their stack trace is printed.
 */
package com.caldanex.scanner.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 线程池工具类
 */

class ThreadPoolUtil private constructor() {

    private var executor: ExecutorService? = Executors.newFixedThreadPool(5)

    fun shutdown() {
        executor!!.shutdown()
    }

    fun execute(runnable: Runnable?) {

        try {
            executor!!.execute(runnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {

        @Volatile
        private var instance: ThreadPoolUtil? = null

        fun getInstance(): ThreadPoolUtil? {
            if (instance == null) {
                synchronized(ThreadPoolUtil::class.java) {
                    if (instance == null) {
                        instance = ThreadPoolUtil()
                    }
                }
            }
            return instance
        }
    }
}
