/*
 * Keeps a local SQLite store of a tenant's facilities, their units, access history and restricted
 * keypads, reached through one shared helper from getInstance. onCreate builds all four tables for
 * a fresh install, and onUpgrade adds the columns and the table that older schema versions lack.
 * Writers build ContentValues and either replace a row by key or pass a where clause to
 * insertOrUpdate. Readers run raw queries and map each row by column position into the model
 * objects, so the column order set at creation must stay in step with the constructor arguments.
 * Facility reads pull in their units through the unit queries, and the keypad check builds on
 * facilityHasRestrictions.
 */
package com.jalrevel.storagegenie.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.jalrevel.storagegenie.getNullString
import com.jalrevel.storagegenie.insertOrUpdate
import com.jalrevel.storagegenie.Models.AccessActivity
import com.jalrevel.storagegenie.Models.TenantFacility
import com.jalrevel.storagegenie.Models.TenantUnit

/**
 * The base class calls onCreate or onUpgrade the first time readableDatabase or writableDatabase
 * is used, not when this object is constructed.
 */
class TenantDatabaseHelper(ctx: Context) : SQLiteOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {

    // Database Info
    companion object {

        const val DATABASE_NAME = "genieDb"
        /**
         * Raising this number makes the base class call onUpgrade with the stored version as
         * oldVersion, so each new version needs a matching branch there.
         */
        const val DATABASE_VERSION = 4

        // Table Names
        const val TENANT_FACILITY_TABLE = "TenantFacilities"
        const val TENANT_UNIT_TABLE = "TenantUnits"
        const val ACCESS_HISTORY_TABLE = "AccessHistory"
        const val RESTRICTED_KEYPAD_TABLE = "RestrictedKeypads"


        // Facility Table Columns
        private const val TENANT_FACILITY_PREFIX = "tenantFacility"
        /**
         * Each column name joins a table prefix and a field name, for example tenantFacilityId,
         * which keeps names distinct across the four tables.
         */
        const val COLUMN_TENANT_FACILITY_ID = "${TENANT_FACILITY_PREFIX}Id"
        const val COLUMN_TENANT_FACILITY_LAST_NAME = "${TENANT_FACILITY_PREFIX}LastName"
        const val COLUMN_TENANT_FACILITY_NICKNAME = "${TENANT_FACILITY_PREFIX}Nickname"
        const val COLUMN_TENANT_FACILITY_CREATED_DATE = "${TENANT_FACILITY_PREFIX}CreatedDate"
        /**
         * The three flag columns hold 1 or 0, and readers treat any value above 0 as true.
         */
        const val COLUMN_TENANT_FACILITY_AUTOMATIC_OPEN = "${TENANT_FACILITY_PREFIX}AutomaticOpen"
        const val COLUMN_TENANT_FACILITY_PREFERENCE_UPDATED = "${TENANT_FACILITY_PREFIX}PreferenceUpdated"
        const val COLUMN_TENANT_FACILITY_NON_TENANT = "${TENANT_FACILITY_PREFIX}NonTenant"

        // Unit Table Columns
        private const val TENANT_UNIT_PREFIX = "tenantUnit"
        const val COLUMN_TENANT_UNIT_ID = "${TENANT_UNIT_PREFIX}Id"
        const val COLUMN_TENANT_ASSOC_UNIT_ID = "${TENANT_UNIT_PREFIX}AssociatedUnitId"
        const val COLUMN_TENANT_UNIT_NUMBER = "${TENANT_UNIT_PREFIX}Number"
        const val COLUMN_TENANT_UNIT_ACCESS_CODE = "${TENANT_UNIT_PREFIX}AccessCode"
        const val COLUMN_TENANT_UNIT_CREATED_DATE = "${TENANT_UNIT_PREFIX}CreatedDate"
        const val COLUMN_TENANT_UNIT_FACILITY_ID = "${TENANT_UNIT_PREFIX}FacilityId"

        // Access History Table Columns
        private const val ACCESS_HISTORY_PREFIX = "accessHistory"
        const val COLUMN_ACCESS_HISTORY_ID = "${ACCESS_HISTORY_PREFIX}Id"
        const val COLUMN_ACCESS_HISTORY_UNIT_ID = "${ACCESS_HISTORY_PREFIX}UnitId"
        const val COLUMN_ACCESS_HISTORY_FIRST_NAME = "${ACCESS_HISTORY_PREFIX}FirstName"
        const val COLUMN_ACCESS_HISTORY_LAST_NAME = "${ACCESS_HISTORY_PREFIX}LastName"
        const val COLUMN_ACCESS_HISTORY_DEVICE_NAME = "${ACCESS_HISTORY_PREFIX}DeviceName"
        const val COLUMN_ACCESS_HISTORY_UNIT_NUMBER = "${ACCESS_HISTORY_PREFIX}UnitNumber"
        const val COLUMN_ACCESS_HISTORY_EVENT_TYPE = "${ACCESS_HISTORY_PREFIX}EventType"
        const val COLUMN_ACCESS_HISTORY_CREATED_DATE = "${ACCESS_HISTORY_PREFIX}CreatedDate"
        const val COLUMN_ACCESS_HISTORY_FACILITY_ID = "${ACCESS_HISTORY_PREFIX}FacilityId"


        // Restricted Keypads
        private const val RESTRICTED_KEYPAD_PREFIX = "restrictedKeypad"
        /**
         * One row per pairing of a facility id with a keypad device id.
         */
        const val COLUMN_RESTRICTED_KEYPAD_ID = "${RESTRICTED_KEYPAD_PREFIX}Id"
        const val COLUMN_RESTRICTED_KEYPAD_FACILITY_ID = "${RESTRICTED_KEYPAD_PREFIX}FacilityId"
        const val COLUMN_RESTRICTED_KEYPAD_DEVICE_ID = "${RESTRICTED_KEYPAD_PREFIX}KeypadDeviceId"

        // SQL Queries
        const val CREATE_RESTRICTED_KEYPAD_TABLE = "CREATE TABLE $RESTRICTED_KEYPAD_TABLE" +
                "(" +
                "$COLUMN_RESTRICTED_KEYPAD_ID INTEGER PRIMARY KEY," +
                "$COLUMN_RESTRICTED_KEYPAD_FACILITY_ID INTEGER," +
                "$COLUMN_RESTRICTED_KEYPAD_DEVICE_ID INTEGER" + ")"

        /**
         * The single shared helper, created lazily by getInstance.
         */
        private var instance: TenantDatabaseHelper? = null

        /**
         * Synchronized so two threads calling at once cannot each construct a helper. The
         * application context is stored so the shared instance does not hold on to a shorter-lived
         * context such as an Activity.
         */
        @Synchronized
        fun getInstance(ctx: Context): TenantDatabaseHelper {

            if (instance == null) {
                instance = TenantDatabaseHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Runs only when the database file does not exist yet and builds the current schema directly,
     * so a fresh install never passes through onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {

        // The UNIQUE clause with ON CONFLICT REPLACE means a second row with the same facility id
        // takes the place of the first, so each id appears at most once.
        val createTenantDatabase = "CREATE TABLE $TENANT_FACILITY_TABLE" +
                "(" +
                "$COLUMN_TENANT_FACILITY_ID INTEGER PRIMARY_KEY," +
                "$COLUMN_TENANT_FACILITY_LAST_NAME TEXT," +
                "$COLUMN_TENANT_FACILITY_NICKNAME TEXT," +
                "$COLUMN_TENANT_FACILITY_CREATED_DATE TEXT," +
                "$COLUMN_TENANT_FACILITY_AUTOMATIC_OPEN INTEGER default 0," +
                "$COLUMN_TENANT_FACILITY_PREFERENCE_UPDATED INTEGER default 0," +
                "$COLUMN_TENANT_FACILITY_NON_TENANT INTEGER default 0," +
                "UNIQUE ($COLUMN_TENANT_FACILITY_ID) ON CONFLICT REPLACE" +
                ")"


        // insertUnit always supplies the unit id, so ids come from the caller rather than the
        // AUTOINCREMENT counter. The UNIQUE clause makes a repeated id replace the existing row.
        val createUnitsDatabase = "CREATE TABLE $TENANT_UNIT_TABLE" +
                "(" +
                "$COLUMN_TENANT_UNIT_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "$COLUMN_TENANT_ASSOC_UNIT_ID INTEGER," +
                "$COLUMN_TENANT_UNIT_NUMBER TEXT," +
                "$COLUMN_TENANT_UNIT_ACCESS_CODE TEXT," +
                "$COLUMN_TENANT_UNIT_CREATED_DATE TEXT," +
                "$COLUMN_TENANT_UNIT_FACILITY_ID INTEGER," +
                "FOREIGN KEY($COLUMN_TENANT_UNIT_FACILITY_ID) " +
                "REFERENCES $TENANT_FACILITY_TABLE($COLUMN_TENANT_FACILITY_ID)," +
                "UNIQUE ($COLUMN_TENANT_UNIT_ID) ON CONFLICT REPLACE" +
                ")"

        // Run the SQL queries
        db.execSQL(createTenantDatabase)
        db.execSQL(createUnitsDatabase)

        // The creation time is stored as an INTEGER so getAccessHistoryForFacility can sort it
        // numerically and read it back with getLong.
        db.execSQL(
            "CREATE TABLE $ACCESS_HISTORY_TABLE" +
                    "(" +
                    "$COLUMN_ACCESS_HISTORY_ID INTEGER PRIMARY KEY," +
                    "$COLUMN_ACCESS_HISTORY_UNIT_ID INTEGER," +
                    "$COLUMN_ACCESS_HISTORY_FIRST_NAME TEXT," +
                    "$COLUMN_ACCESS_HISTORY_LAST_NAME TEXT," +
                    "$COLUMN_ACCESS_HISTORY_DEVICE_NAME TEXT," +
                    "$COLUMN_ACCESS_HISTORY_UNIT_NUMBER TEXT," +
                    "$COLUMN_ACCESS_HISTORY_EVENT_TYPE TEXT," +
                    "$COLUMN_ACCESS_HISTORY_CREATED_DATE INTEGER," +
                    "$COLUMN_ACCESS_HISTORY_FACILITY_ID INTEGER" + ")"
        )

        db.execSQL(CREATE_RESTRICTED_KEYPAD_TABLE)
    }

    /**
     * Only the branch matching oldVersion runs, so each branch must carry every step needed to
     * reach version 4 from that version. Example: a version 2 database gets the non-tenant column
     * and the keypad table and nothing else. A version 3 database gets only the keypad table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        when (oldVersion) {

            1 -> {
                // The flag columns are added in the same order as in onCreate, which keeps
                // positions 4 to 6 aligned with the positional reads in the facility queries.
                db.execSQL("ALTER TABLE $TENANT_FACILITY_TABLE ADD COLUMN $COLUMN_TENANT_FACILITY_AUTOMATIC_OPEN INTEGER default 0")
                db.execSQL("ALTER TABLE $TENANT_FACILITY_TABLE ADD COLUMN $COLUMN_TENANT_FACILITY_PREFERENCE_UPDATED INTEGER default 0")
                db.execSQL("ALTER TABLE $TENANT_FACILITY_TABLE ADD COLUMN $COLUMN_TENANT_FACILITY_NON_TENANT INTEGER default 0")
                db.execSQL(CREATE_RESTRICTED_KEYPAD_TABLE)
            }

            2 -> {
                db.execSQL("ALTER TABLE $TENANT_FACILITY_TABLE ADD COLUMN $COLUMN_TENANT_FACILITY_NON_TENANT INTEGER default 0")
                db.execSQL(CREATE_RESTRICTED_KEYPAD_TABLE)
            }

            3 -> {
                db.execSQL(CREATE_RESTRICTED_KEYPAD_TABLE)
            }
        }
    }


    /**
     * Every column is written. With CONFLICT_REPLACE, an existing row with the same facility id is
     * replaced as a whole by these values.
     */
    fun insertFacility(facility: TenantFacility) {

        val db = writableDatabase

        // Each writer checks isOpen and skips its work without any error when the database is
        // closed.
        if (db.isOpen) {

            val contentValues = ContentValues()
            contentValues.put(COLUMN_TENANT_FACILITY_ID, facility.id)
            contentValues.put(COLUMN_TENANT_FACILITY_LAST_NAME, facility.lastName)
            contentValues.put(COLUMN_TENANT_FACILITY_NICKNAME, facility.nickname)
            contentValues.put(COLUMN_TENANT_FACILITY_CREATED_DATE, facility.createdDate)
            contentValues.put(COLUMN_TENANT_FACILITY_AUTOMATIC_OPEN, if (facility.automaticOpen) 1 else 0)
            contentValues.put(COLUMN_TENANT_FACILITY_NON_TENANT, if (facility.nonTenant) 1 else 0)
            contentValues.put(COLUMN_TENANT_FACILITY_PREFERENCE_UPDATED, if (facility.preferenceUpdated) 1 else 0)

            db.insertWithOnConflict(TENANT_FACILITY_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }


    /**
     * Changes only the automatic-open flag on the row whose id matches facility.id. The other
     * fields of the passed object are not written, and no row changes if that id was never
     * inserted.
     */
    fun updateFacilityAutomaticOpen(facility: TenantFacility, option: Boolean) {

        val db = this.writableDatabase

        if (db.isOpen) {
            val contentValues = ContentValues()
            contentValues.put(COLUMN_TENANT_FACILITY_AUTOMATIC_OPEN, if (option) 1 else 0)
            db.update(TENANT_FACILITY_TABLE, contentValues, "$COLUMN_TENANT_FACILITY_ID = '${facility.id}'", null)
        }
    }

    /**
     * Same pattern as updateFacilityAutomaticOpen, but for the preference-updated flag.
     */
    fun updateFacilityPreference(facility: TenantFacility, option: Boolean) {
        val db = this.writableDatabase

        if (db.isOpen) {
            val contentValues = ContentValues()
            contentValues.put(COLUMN_TENANT_FACILITY_PREFERENCE_UPDATED, if (option) 1 else 0)
            db.update(TENANT_FACILITY_TABLE, contentValues, "$COLUMN_TENANT_FACILITY_ID = '${facility.id}'", null)
        }
    }


    /**
     * The values go to insertOrUpdate together with a where clause that selects the row with this
     * unit id.
     */
    fun insertUnit(unit: TenantUnit) {

        val db = this.writableDatabase

        if (db.isOpen){

            val contentValues = ContentValues()
            contentValues.put(COLUMN_TENANT_UNIT_ID, unit.id)
            contentValues.put(COLUMN_TENANT_ASSOC_UNIT_ID, unit.associatedUnitId)
            contentValues.put(COLUMN_TENANT_UNIT_NUMBER, unit.number)
            contentValues.put(COLUMN_TENANT_UNIT_ACCESS_CODE, unit.accessCode)
            contentValues.put(COLUMN_TENANT_UNIT_CREATED_DATE, unit.createdDate)
            contentValues.put(COLUMN_TENANT_UNIT_FACILITY_ID, unit.unitFacilityId)

            db.insertOrUpdate(TENANT_UNIT_TABLE, contentValues, "$COLUMN_TENANT_UNIT_ID = '${unit.id}'")
        }
    }


    /**
     * Builds each facility from its columns by position and fills its unit list from a full read
     * of the units table, filtered by facility id. getAllTenantUnits runs once per facility, so
     * three facilities mean three reads of every unit.
     */
    fun getTenantFacilities(): List<TenantFacility> {

        val db = this.readableDatabase

        val tenantFacilities: MutableList<TenantFacility> = ArrayList()
        val select = "SELECT * FROM $TENANT_FACILITY_TABLE"
        val cursor = db.rawQuery(select, null)

        if (cursor.moveToFirst()) {

            do {
                val facility = TenantFacility(
                    cursor.getInt(0),
                    cursor.getNullString(1),
                    cursor.getNullString(2),
                    cursor.getNullString(3),
                    cursor.getInt(4) > 0,
                    cursor.getInt(5) > 0,
                    cursor.getInt(6) > 0
                )
                // The facility is built without a unit list argument, and its own list is then
                // filled in place.
                val tenantUnits = facility.tenantUnits
                tenantUnits.addAll(getAllTenantUnits().filter { it.unitFacilityId == facility.id }.toMutableList())

                tenantFacilities.add(facility)
            } while (cursor.moveToNext())
        }

        cursor.close()
        return tenantFacilities
    }
    
    /**
     * Returns the ids in whatever order SQLite yields them. An empty table gives an empty list.
     */
    fun getTenantFacilityIds(): List<Int> {

        val db = readableDatabase
        val ids: MutableList<Int> = ArrayList()

        val select = "SELECT $COLUMN_TENANT_FACILITY_ID FROM $TENANT_FACILITY_TABLE"
        val cursor = db.rawQuery(select, null)

        if (cursor != null) {
            if (db.isOpen && cursor.moveToFirst()) {

                do {
                    ids.add(cursor.getInt(0))
                } while (cursor.moveToNext())
            }
        }

        cursor.close()
        return ids
    }

    
    /**
     * Returns null when no row has this id. Unlike getTenantFacilities, it queries only this
     * facility's units and passes them to the constructor as the eighth argument.
     */
    fun getTenantFacility(id: Int): TenantFacility? {

        val db = readableDatabase
        var facility: TenantFacility? = null

        val select = "SELECT * FROM $TENANT_FACILITY_TABLE WHERE $COLUMN_TENANT_FACILITY_ID = '$id'"
        val cursor = db.rawQuery(select, null)

        if (cursor != null) {
            if (db.isOpen && cursor.moveToFirst()) {

                facility = TenantFacility(
                    cursor.getInt(0),
                    cursor.getNullString(1),
                    cursor.getNullString(2),
                    cursor.getNullString(3),
                    cursor.getInt(4) > 0,
                    cursor.getInt(5) > 0,
                    cursor.getInt(6) > 0,
                    getTenantUnitsForFacility(cursor.getInt(0)).toMutableList()
                )
            }
        }

        cursor.close()
        return facility
    }


    /**
     * Maps unit columns by position (id, associated unit id, number, access code, created date,
     * facility id), matching the order in createUnitsDatabase.
     */
    fun getTenantUnitsForFacility(id: Int): List<TenantUnit> {

        val db = readableDatabase
        val tenantUnits: MutableList<TenantUnit> = ArrayList()

        val select = "SELECT * FROM $TENANT_UNIT_TABLE WHERE $COLUMN_TENANT_UNIT_FACILITY_ID = '$id'"
        val cursor = db.rawQuery(select, null)

        if (cursor != null) {
            if (db.isOpen && cursor.moveToFirst()) {

                do {
                    tenantUnits.add(TenantUnit(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getNullString(2),
                        cursor.getNullString(3),
                        cursor.getNullString(4),
                        cursor.getInt(5)
                    ))

                } while (cursor.moveToNext())
            }
        }

        cursor.close()
        return tenantUnits
    }


    /**
     * Uses the same positional mapping as getTenantUnitsForFacility but without a filter.
     * getTenantFacilities filters this result per facility.
     */
    fun getAllTenantUnits(): List<TenantUnit> {

        val db = readableDatabase
        val tenantUnits: MutableList<TenantUnit> = ArrayList()

        val select = "SELECT * FROM $TENANT_UNIT_TABLE"
        val cursor = db.rawQuery(select, null)

        if (cursor != null) {
            if (db.isOpen && cursor.moveToFirst()) {

                do {
                    tenantUnits.add(TenantUnit(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getNullString(2),
                        cursor.getNullString(3),
                        cursor.getNullString(4),
                        cursor.getInt(5)
                    ))

                } while (cursor.moveToNext())
            }
        }

        cursor.close()
        return tenantUnits
    }


    /**
     * Deletes the facility row first and then its units through removeUnitsForFacility. Access
     * history and restricted keypad rows for the facility are left in place.
     */
    fun removeFacility(id: Int) {

        val db = writableDatabase

        if (db.isOpen) {

            db.delete(TENANT_FACILITY_TABLE, "$COLUMN_TENANT_FACILITY_ID = '$id'", null)
            removeUnitsForFacility(id)

        }
    }


    /**
     * A null list does nothing, and each id gets its own delete statement.
     */
    fun removeUnits(ids: List<Int?>?) {

        val db = writableDatabase

        if (db.isOpen && ids != null) {
            for (id in ids) {
                db.delete(TENANT_UNIT_TABLE, "$COLUMN_TENANT_UNIT_ID = '$id'", null)
            }
        }
    }

    fun removeUnitsForFacility(facilityId: Int) {

        val db = writableDatabase

        if (db.isOpen) {

            db.delete(TENANT_UNIT_TABLE, "$COLUMN_TENANT_UNIT_FACILITY_ID = '$facilityId'", null)
        }
    }

    /**
     * Fetches the writable database once and passes it to insertAccessActivity for each item, so
     * the loop does not look it up again for every row.
     */
    fun insertAccessActivities(activities: List<AccessActivity>, facilityId: Int) {

        val db = writableDatabase

        if (db.isOpen) {

            for (activity in activities) {
                insertAccessActivity(db, activity, facilityId)
            }
        }
    }


    /**
     * When database is null, the helper's writable database is used instead, which lets single
     * calls and the batch loop share one method. The stored facility id comes from the argument,
     * not from the activity.
     */
    fun insertAccessActivity(database: SQLiteDatabase?, activity: AccessActivity, facilityId: Int) {

        val db = database ?: writableDatabase

        if (db.isOpen) {

            val contentValues = ContentValues()
            contentValues.put(COLUMN_ACCESS_HISTORY_ID, activity.id)
            contentValues.put(COLUMN_ACCESS_HISTORY_UNIT_ID, activity.unitId)
            contentValues.put(COLUMN_ACCESS_HISTORY_FIRST_NAME, activity.firstName)
            contentValues.put(COLUMN_ACCESS_HISTORY_LAST_NAME, activity.lastName)
            contentValues.put(COLUMN_ACCESS_HISTORY_DEVICE_NAME, activity.deviceName)
            contentValues.put(COLUMN_ACCESS_HISTORY_UNIT_NUMBER, activity.unitNumber)
            contentValues.put(COLUMN_ACCESS_HISTORY_EVENT_TYPE, activity.eventType)
            contentValues.put(COLUMN_ACCESS_HISTORY_CREATED_DATE, activity.createdDate)
            contentValues.put(COLUMN_ACCESS_HISTORY_FACILITY_ID, facilityId)

            // The where clause identifies the row by its history id.
            db.insertOrUpdate(
                ACCESS_HISTORY_TABLE,
                contentValues,
                "$COLUMN_ACCESS_HISTORY_ID = ${activity.id}"
            )
        }
    }


    /**
     * Returns rows newest first, ordered by the numeric creation time. Nine columns are read by
     * position, and the ninth is the facility id.
     */
    fun getAccessHistoryForFacility(facilityId: Int): List<AccessActivity> {

        val db = readableDatabase
        val accessActivities: MutableList<AccessActivity> = ArrayList()

        val selectQuery =
            "SELECT * FROM $ACCESS_HISTORY_TABLE WHERE $COLUMN_ACCESS_HISTORY_FACILITY_ID = '$facilityId' ORDER BY $COLUMN_ACCESS_HISTORY_CREATED_DATE DESC"
        val cursor = db.rawQuery(selectQuery, null)

        if (cursor != null) {
            if (db.isOpen && cursor.moveToFirst()) {

                do {
                    accessActivities.add(
                        AccessActivity(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getNullString(2),
                            cursor.getNullString(3),
                            cursor.getNullString(4),
                            cursor.getNullString(5),
                            cursor.getNullString(6),
                            cursor.getLong(7),
                            cursor.getInt(8)
                        )
                    )

                } while (cursor.moveToNext())
            }
        }

        cursor.close()
        return accessActivities

    }


    /**
     * With a null where clause, delete removes the history of every facility at once.
     */
    fun removeAccessHistory() {

        val db = writableDatabase

        if (db.isOpen) {

            db.delete(ACCESS_HISTORY_TABLE, null, null)
        }
    }

    /**
     * Uses the same pattern as insertAccessActivities: one writable database is shared across the
     * loop.
     */
    fun insertRestrictedKeypads(keypadIds: List<Int>, facilityId: Int) {

        val db = writableDatabase

        if (db.isOpen) {

            for (keypadId in keypadIds) {
                insertRestrictedKeypad(db, keypadId, facilityId)
            }
        }
    }


    /**
     * No id value is put, so SQLite assigns one through the INTEGER PRIMARY KEY column. The row is
     * identified by the facility and keypad pair in the where clause given to insertOrUpdate.
     */
    fun insertRestrictedKeypad(database: SQLiteDatabase?, keypadId: Int, facilityId: Int) {

        val db = database ?: writableDatabase

        if (db.isOpen) {

            val contentValues = ContentValues()
            contentValues.put(COLUMN_RESTRICTED_KEYPAD_FACILITY_ID, facilityId)
            contentValues.put(COLUMN_RESTRICTED_KEYPAD_DEVICE_ID, keypadId)

            db.insertOrUpdate(
                RESTRICTED_KEYPAD_TABLE,
                contentValues,
                "$COLUMN_RESTRICTED_KEYPAD_FACILITY_ID = $facilityId AND $COLUMN_RESTRICTED_KEYPAD_DEVICE_ID = $keypadId"
            )
        }
    }


    /**
     * Removes every keypad row for the facility, after which facilityHasRestrictions reports false
     * for it.
     */
    fun removeRestrictedKeypads(facilityId: Int) {

        val db = writableDatabase

        if (db.isOpen) {

            db.delete(RESTRICTED_KEYPAD_TABLE, "$COLUMN_RESTRICTED_KEYPAD_FACILITY_ID = '$facilityId'", null)
        }
    }


    /**
     * A null id counts as unrestricted. Otherwise the result is whether the select has a first
     * row, so one matching keypad row is enough.
     */
    fun facilityHasRestrictions(facilityId: Int?): Boolean {

        if (facilityId == null) return false

        val db = readableDatabase
        var hasRestrictions = false

        val select = "SELECT * FROM $RESTRICTED_KEYPAD_TABLE WHERE $COLUMN_RESTRICTED_KEYPAD_FACILITY_ID = '$facilityId'"
        val cursor = db.rawQuery(select, null)

        if (cursor != null && db.isOpen) {
            hasRestrictions = cursor.moveToFirst()
        }

        cursor.close()

        return hasRestrictions
    }

    // A facility without restrictions allows every keypad
    fun isInRestrictedList(id: Int?, facilityId: Int?): Boolean {

        // A null keypad or facility id gives false, and this check runs before the restriction
        // check, so a null keypad id is rejected even at an unrestricted facility. Otherwise the
        // result is true only when a row pairs this keypad with this facility. Example: facility 7
        // with rows for keypads 10 and 11 gives true for 10 and false for 12, while facility 8
        // with no rows gives true for 12.
        var isInList = false
        if (id == null || facilityId == null) return false
        if (!facilityHasRestrictions(facilityId)) return true

        val db = readableDatabase

        val select =
            "SELECT * FROM $RESTRICTED_KEYPAD_TABLE " +
                    "WHERE $COLUMN_RESTRICTED_KEYPAD_DEVICE_ID = '$id'" +
                    " AND $COLUMN_RESTRICTED_KEYPAD_FACILITY_ID = '$facilityId'"

        val cursor = db.rawQuery(select, null)

        if (cursor != null && db.isOpen) { isInList = cursor.moveToFirst() }

        cursor.close()
        return isInList
    }

}
