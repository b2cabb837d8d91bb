/*
 * Supplies notification ids and the high-importance notification channel. Each read of id returns
 * the next value of a shared atomic counter, starting at 1, so ids stay distinct within the
 * process until the counter wraps.
 */
package com.jalrevel.storagegenie

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicInteger

class NotificationHelper {
    companion object {
        private val atomicInt : AtomicInteger = AtomicInteger(0)
        val id: Int
            get() = atomicInt.incrementAndGet()

        const val CHANNEL_ID = "100"
        const val CHANNEL_NAME = "notification_channel"

        /**
         * Builds a new channel on each read when isAndroidO() is true, otherwise null.
         */
        val channel: NotificationChannel?
            @RequiresApi(Build.VERSION_CODES.O)
            get() = if(isAndroidO())
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            else
                null
    }
}
