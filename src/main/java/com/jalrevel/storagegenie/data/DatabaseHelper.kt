/*
 * Keeps storage facilities, their units and their access points in a local SQLite database with
 * three tables. Units and access points point to their facility through its id. One shared helper
 * is obtained through getInstance or the Context.database property. Callers write rows with the
 * insert methods and change facility rows with updateFacility. getFacilities reads every facility
 * row and runs getAccessPoints and getUnits for each one, so every facility comes back with its
 * child lists filled, while getFacilityPositions reads only the coordinate columns as LatLng
 * values.
 */
package com.jalrevel.storagegenie.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.google.android.gms.maps.model.LatLng
import com.jalrevel.storagegenie.getNullString
import com.jalrevel.storagegenie.Models.AccessPoint
import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.Models.StorageUnit

/**
 * SQLiteOpenHelper opens the database file named by DATABASE_NAME, calling onCreate when the file
 * does not exist yet and onUpgrade when its stored version is lower than DATABASE_VERSION.
 */
class DatabaseHelper(val ctx: Context) : SQLiteOpenHelper(ctx,
    DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        /**
         * Shared helper, set on the first getInstance call and returned unchanged on every later
         * call.
         */
        private var instance: DatabaseHelper? = null

        @Synchronized
        fun getInstance(ctx: Context): DatabaseHelper {
            if (instance == null) {
                instance = DatabaseHelper(ctx.applicationContext)
            }
            return instance!!
        }

        const val DATABASE_NAME = "seedgenieDb"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, so each
         * schema change needs a matching branch there.
         */
        const val DATABASE_VERSION = 2

        const val FACILITY_TABLE = "Facilities"
        const val UNIT_TABLE = "Units"
        const val ACCESS_POINT_TABLE = "AccessPoints"

        /**
         * Column names for the facilities table; their order in onCreate fixes the positions that
         * getFacilities reads by index.
         */
        const val COLUMN_FACILITY_ID = "facilityId"
        const val COLUMN_FACILITY_NAME = "facilityName"
        const val COLUMN_FACILITY_ACCOUNT_NAME = "facilityAccountName"
        const val COLUMN_FACILITY_ADDRESS1 = "facilityAddress1"
        const val COLUMN_FACILITY_ADDRESS2 = "facilityAddress2"
        const val COLUMN_FACILITY_CITY = "facilityCity"
        const val COLUMN_FACILITY_STATE = "facilityState"
        const val COLUMN_FACILITY_ZIP = "facilityZip"
        const val COLUMN_FACILITY_EMAIL = "facilityEmail"
        const val COLUMN_FACILITY_PHONE = "facilityPhone"
        const val COLUMN_FACILITY_LATITUDE = "facilityLatitude"
        const val COLUMN_FACILITY_LONGITUDE = "facilityLongitude"
        const val COLUMN_FACILITY_PAYMENT_URL = "facilityPaymentUrl"
        const val COLUMN_FACILITY_AUTOMATIC_OPEN = "facilityAutoOpen"

        /**
         * unitFacilityId holds the facilityId of the facility that owns the unit.
         */
        const val COLUMN_UNIT_ID = "unitId"
        const val COLUMN_UNIT_NUMBER = "unitNumber"
        const val COLUMN_UNIT_FACILITY_ID = "unitFacilityId"

        const val COLUMN_ACCESS_POINT_ID = "accessPointId"
        const val COLUMN_ACCESS_POINT_NAME = "accessPointName"
        const val COLUMN_ACCESS_POINT_FACILITY_ID = "accessPointFacilityId"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Columns are created in this order, so SELECT * returns facilityId at index 0 through
        // facilityAutoOpen at index 13, which getFacilities relies on; coordinates are REAL and
        // the auto-open flag is stored as 0 or 1.
        val SQL_CREATE_FACILITIES = "CREATE TABLE " + FACILITY_TABLE + "(" +
                COLUMN_FACILITY_ID + " INTEGER PRIMARY KEY," +
                COLUMN_FACILITY_NAME + " TEXT," +
                COLUMN_FACILITY_ACCOUNT_NAME + " TEXT," +
                COLUMN_FACILITY_ADDRESS1 + " TEXT," +
                COLUMN_FACILITY_ADDRESS2 + " TEXT," +
                COLUMN_FACILITY_CITY + " TEXT," +
                COLUMN_FACILITY_STATE + " TEXT," +
                COLUMN_FACILITY_ZIP + " TEXT," +
                COLUMN_FACILITY_EMAIL + " TEXT," +
                COLUMN_FACILITY_PHONE + " TEXT," +
                COLUMN_FACILITY_LATITUDE + " REAL," +
                COLUMN_FACILITY_LONGITUDE + " REAL," +
                COLUMN_FACILITY_PAYMENT_URL + " TEXT," +
                COLUMN_FACILITY_AUTOMATIC_OPEN + " INTEGER default 0" +
                ")"

        // The foreign key ties each unit to a facility row; SQLite checks such constraints only
        // when foreign-key enforcement is enabled on the connection.
        val SQL_CREATE_UNITS = "CREATE TABLE " + UNIT_TABLE + "(" +
                COLUMN_UNIT_ID + " INTEGER PRIMARY KEY," +
                COLUMN_UNIT_NUMBER + " TEXT," +
                COLUMN_UNIT_FACILITY_ID + " INTEGER," +
                "FOREIGN KEY(" + COLUMN_UNIT_FACILITY_ID + ") REFERENCES " +
                FACILITY_TABLE + "(" + COLUMN_FACILITY_ID + ")" +
                ")"

        val SQL_CREATE_ACCESS_POINTS = "CREATE TABLE " + ACCESS_POINT_TABLE + "(" +
                COLUMN_ACCESS_POINT_ID + " INTEGER PRIMARY KEY," +
                COLUMN_ACCESS_POINT_NAME + " TEXT," +
                COLUMN_ACCESS_POINT_FACILITY_ID + " INTEGER," +
                "FOREIGN KEY(" + COLUMN_ACCESS_POINT_FACILITY_ID + ") REFERENCES " +
                FACILITY_TABLE + "(" + COLUMN_FACILITY_ID + ")" +
                ")"

        db.execSQL(SQL_CREATE_FACILITIES)
        db.execSQL(SQL_CREATE_UNITS)
        db.execSQL(SQL_CREATE_ACCESS_POINTS)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 2 added the automatic-open column to the facilities table
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE $FACILITY_TABLE " +
                    "ADD COLUMN $COLUMN_FACILITY_AUTOMATIC_OPEN INTEGER default 0")
        }
    }

    /**
     * Writes one facility row including its own id; its units and access points must be written
     * separately with insertUnit and insertAccessPoint. If the id already exists,
     * SQLiteDatabase.insert leaves the table unchanged and returns -1 rather than throwing.
     */
    fun insertFacility(facility: Facility) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(COLUMN_FACILITY_ID, facility.id)
        values.put(COLUMN_FACILITY_NAME, facility.name)
        values.put(COLUMN_FACILITY_ACCOUNT_NAME, facility.companyName)
        values.put(COLUMN_FACILITY_ADDRESS1, facility.address1)
        values.put(COLUMN_FACILITY_ADDRESS2, facility.address2)
        values.put(COLUMN_FACILITY_CITY, facility.city)
        values.put(COLUMN_FACILITY_STATE, facility.state)
        values.put(COLUMN_FACILITY_ZIP, facility.zip)
        values.put(COLUMN_FACILITY_EMAIL, facility.email)
        values.put(COLUMN_FACILITY_PHONE, facility.phone)
        values.put(COLUMN_FACILITY_LATITUDE, facility.latitude)
        values.put(COLUMN_FACILITY_LONGITUDE, facility.longitude)
        values.put(COLUMN_FACILITY_PAYMENT_URL, facility.paymentUrl)
        // The Boolean is stored as an integer; getFacilities turns it back with > 0, so true is
        // written as 1 and reads back as true.
        values.put(COLUMN_FACILITY_AUTOMATIC_OPEN, if (facility.automaticOpen) 1 else 0)

        db.insert(FACILITY_TABLE, null, values)
    }

    /**
     * Unit rows carry unitFacilityId, which getUnits later filters on to attach them to their
     * facility.
     */
    fun insertUnit(unit: StorageUnit) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(COLUMN_UNIT_ID, unit.id)
        values.put(COLUMN_UNIT_NUMBER, unit.unitNumber)
        values.put(COLUMN_UNIT_FACILITY_ID, unit.unitFacilityId)

        db.insert(UNIT_TABLE, null, values)
    }

    fun insertAccessPoint(accessPoint: AccessPoint) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(COLUMN_ACCESS_POINT_ID, accessPoint.id)
        values.put(COLUMN_ACCESS_POINT_NAME, accessPoint.name)
        values.put(COLUMN_ACCESS_POINT_FACILITY_ID, accessPoint.accessPointFacilityId)

        db.insert(ACCESS_POINT_TABLE, null, values)
    }

    /**
     * For n facility rows this runs 1 + 2n queries, since each row triggers getAccessPoints and
     * getUnits while the outer cursor is still open.
     */
    fun getFacilities(): List<Facility> {
        val db = readableDatabase

        val facilityList: MutableList<Facility> = mutableListOf()
        val cursor = db.rawQuery("SELECT * FROM $FACILITY_TABLE", null)

        if (cursor.moveToFirst()) {
            do {
                // Arguments are read by column position to match the CREATE TABLE order: indices
                // 10 and 11 are latitude and longitude, and at index 13 a stored 1 gives true and
                // 0 gives false.
                val facility = Facility(
                    cursor.getInt(0),
                    cursor.getNullString(1),
                    cursor.getNullString(2),
                    cursor.getNullString(3),
                    cursor.getNullString(4),
                    cursor.getNullString(5),
                    cursor.getNullString(6),
                    cursor.getNullString(7),
                    cursor.getNullString(8),
                    cursor.getNullString(9),
                    cursor.getDouble(10),
                    cursor.getDouble(11),
                    cursor.getNullString(12),
                    cursor.getInt(13) > 0,
                    getAccessPoints(cursor.getInt(0)),
                    getUnits(cursor.getInt(0))
                )
                facilityList.add(facility)
            } while (cursor.moveToNext())
        }
        // An empty table skips the loop, so the method returns an empty list.
        cursor.close()
        return facilityList
    }

    /**
     * Returns the access points whose facility column equals id, or an empty list when none match;
     * columns 0 to 2 are id, name and facility id, as created in onCreate.
     */
    fun getAccessPoints(id: Int): MutableList<AccessPoint> {
        val db = readableDatabase

        val accessPointList: MutableList<AccessPoint> = mutableListOf()
        // The id is compared as a quoted literal; because the column has INTEGER affinity, SQLite
        // converts '5' to 5 before comparing, so rows still match.
        val query = "SELECT * FROM $ACCESS_POINT_TABLE WHERE $COLUMN_ACCESS_POINT_FACILITY_ID = '$id'"
        val cursor = db.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val accessPoint = AccessPoint(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getInt(2)
                )
                accessPointList.add(accessPoint)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return accessPointList
    }

    /**
     * Follows the same steps as getAccessPoints against the units table, matching rows on
     * unitFacilityId and mapping them by position to id, unit number and facility id.
     */
    fun getUnits(id: Int): MutableList<StorageUnit> {
        val db = readableDatabase

        val unitList: MutableList<StorageUnit> = mutableListOf()
        val query = "SELECT * FROM $UNIT_TABLE WHERE $COLUMN_UNIT_FACILITY_ID = '$id'"
        val cursor = db.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val unit = StorageUnit(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getInt(2)
                )
                unitList.add(unit)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return unitList
    }

    /**
     * Selects only the two coordinate columns, so they are read at indices 0 and 1 rather than 10
     * and 11, giving one LatLng per facility row in table order.
     */
    fun getFacilityPositions() : List<LatLng> {
        val db = readableDatabase

        val positionList: MutableList<LatLng> = mutableListOf()
        val query = "SELECT $COLUMN_FACILITY_LATITUDE, $COLUMN_FACILITY_LONGITUDE FROM $FACILITY_TABLE"
        val cursor = db.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val latLng = LatLng(cursor.getDouble(0), cursor.getDouble(1))
                positionList.add(latLng)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return positionList
    }

    /**
     * Overwrites every column of the row whose facilityId equals facility.id with the object's
     * values. A null facility changes nothing, a missing id updates no row and inserts none, and
     * units and access points are not touched.
     */
    fun updateFacility(facility: Facility?) {
        val db = this.writableDatabase

        if (facility != null) {
            val value = ContentValues()
            value.put(COLUMN_FACILITY_ID, facility.id)
            value.put(COLUMN_FACILITY_NAME, facility.name)
            value.put(COLUMN_FACILITY_ACCOUNT_NAME, facility.companyName)
            value.put(COLUMN_FACILITY_ADDRESS1, facility.address1)
            value.put(COLUMN_FACILITY_ADDRESS2, facility.address2)
            value.put(COLUMN_FACILITY_CITY, facility.city)
            value.put(COLUMN_FACILITY_STATE, facility.state)
            value.put(COLUMN_FACILITY_ZIP, facility.zip)
            value.put(COLUMN_FACILITY_EMAIL, facility.email)
            value.put(COLUMN_FACILITY_PHONE, facility.phone)
            value.put(COLUMN_FACILITY_LATITUDE, facility.latitude)
            value.put(COLUMN_FACILITY_LONGITUDE, facility.longitude)
            value.put(COLUMN_FACILITY_PAYMENT_URL, facility.paymentUrl)
            value.put(COLUMN_FACILITY_AUTOMATIC_OPEN, if (facility.automaticOpen) 1 else 0)
            db.update(FACILITY_TABLE, value, "$COLUMN_FACILITY_ID = '${facility.id}'", null)
        }
    }
}

/**
 * Lets any Context reach the shared helper as context.database; the getter always goes through
 * getInstance, so every caller gets the same instance.
 */
val Context.database: DatabaseHelper
    get() = DatabaseHelper.getInstance(applicationContext)
