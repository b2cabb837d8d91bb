/*
 * Handles the keypad-result broadcast; every other action is ignored. It closes any progress
 * dialog, then builds a line of the form "result • facility name • keypad name". The nearby
 * facility and keypad ids come from shared preferences, and the result from the "message" extra.
 * If notifications are enabled, the line is posted as a high-priority notification. Otherwise it
 * is shown as a result dialog in the running activity.
 */
package com.jalrevel.storagegenie

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.Serializable

class ResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i(this.javaClass.name, "Received")

        when(intent?.action) {
            Constants.ACTION.BROADCAST_KEYPAD_RESULT_BG -> {
                // A missing extra gives an empty result, so the text starts directly with the
                // separator.
                val result = intent.extras?.getString("message") ?: ""

                val seedDb = StorageGenie.seedDb

                // -1 is used when there is no context or no stored nearby facility. A null
                // facility makes the string templates print "null", for example "Opened • null •
                // null".
                var facility = seedDb.getFacility(context?.getSharedPreferences()?.getNearbyFacility() ?: -1)
                // keypadId stays nullable. When no access point has a matching id, the third part
                // of the text reads "null".
                val keypadId = context?.getSharedPreferences()?.getInt("nearbyKeypad", -1)

                // The progress dialog is closed before branching, so it goes away on both the
                // notification path and the dialog path.
                StorageGenie.closeProgressDialog()

                val notifPref = context?.getSharedPreferences()

                // A null context leaves notifPref null, so a broadcast without context falls to
                // the dialog branch.
                if (context != null && notifPref?.getSendNotifications() == true) {

                    val resultNotificationIntent = Intent(context, MainActivity::class.java)
                    // Tapping the notification opens MainActivity with the facility id, or null
                    // when no facility was found.
                    resultNotificationIntent.putExtra("facilityId", facility?.id as Serializable?)

                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent,
                    // so the extra always belongs to the latest result.
                    val pendingResultIntent: PendingIntent = PendingIntent.getActivity(
                        context, 0, resultNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT
                    )

                    val resultBuilder = NotificationCompat.Builder(context, NotificationHelper.CHANNEL_ID)
                        .setColor(ContextCompat.getColor(context, R.color.appColor))
                        .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.app_icon))
                        .setSmallIcon(R.drawable.ic_foreground)
                        .setContentTitle(StorageGenie.getApplicationName(context))
                        .setContentText(result + " • ${facility?.name} • ${facility?.accessPoints?.firstOrNull {
                            it.id == keypadId
                        }?.name}")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(longArrayOf(0, 250, 250, 250))
                        .setStyle(NotificationCompat.BigTextStyle().bigText(result + " • ${facility?.name} • ${facility?.accessPoints?.firstOrNull {
                            it.id == keypadId
                        }?.name}"))
                        .setAutoCancel(true)
                        .setContentIntent(pendingResultIntent)

                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    if (isAndroidO()) {
                        NotificationHelper.channel?.let { notificationManager.createNotificationChannel(it) }
                    }

                    // A fixed notification id means a newer result replaces the previous
                    // notification.
                    notificationManager.notify(NotificationHelper.id, resultBuilder.build())
                }
                else {
                    var mainActivity = StorageGenie.context

                    // The dialog is shown only when an activity is recorded, at least one activity
                    // is counted, and that activity is not finishing.
                    if (mainActivity != null && StorageGenie.numActivities > 0) {
                        val dialogFragment = ResultDialogFragment.newInstance(StorageGenie.getApplicationName(mainActivity),
                            result + " • ${facility?.name} • ${facility?.accessPoints?.firstOrNull {
                                it.id == keypadId
                            }?.name}", true)
                        if (StorageGenie.context?.isFinishing == false) {
                            dialogFragment.show(mainActivity.supportFragmentManager, "dialog")
                        }
                    }
                }
            }
        }
    }
}
