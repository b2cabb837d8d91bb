/*
 * Holds compile-time constants shared across the app: a preferences key, numeric settings, the API
 * version string and, under ACTION, intent action names.
 */
package com.jalrevel.storagegenie

class Constants {
    companion object {
        const val LAST_FACILITIES_TIMESTAMP = "facilitiesTimestamp"
        const val PAGE_SIZE = 1000
        const val NETWORK_ALERT_DELAY = 750L
        const val BTN_ANIM_DURATION = 95L
        const val TEXT_ANIM_DURATION = 90L
        const val REQUEST_ENABLE_BT = 1
        const val API_VERSION = "2.0"
    }
    /**
     * Each action string is prefixed with the package name, which keeps these broadcasts and
     * service intents distinct from actions used by other apps.
     */
    interface ACTION {
        companion object {
            const val START_FOREGROUND_ACTION = "com.jalrevel.storagegenie.services.SyncService.start"
            const val DESTROY_FOREGROUND_ACTION = "com.jalrevel.storagegenie.services.SyncService.destroy"
            const val BROADCAST_KEYPAD_RESULT = "com.jalrevel.storagegenie.keypadResult"
            const val BROADCAST_KEYPAD_RESULT_BG = "com.jalrevel.storagegenie.keypadResultBg"
            const val BROADCAST_UPDATE_UI = "com.jalrevel.storagegenie.updateUI"
            const val BROADCAST_CLOSE_ADD_UNITS = "com.jalrevel.storagegenie.closeAddedUnits"
        }
    }
}
