/*
 * Gives the app a SQLite database of facilities, storage units and access points that ships as an
 * app asset. On construction the file is copied from assets into the app's database directory if
 * it is absent, or copied again when a probe query on Facilities throws, and a read-write
 * connection is kept in a field. The query and write methods instead go through SQLiteOpenHelper's
 * readableDatabase and writableDatabase. Read methods map cursor rows into Facility, StorageUnit
 * and AccessPoint objects, and getFacility attaches a facility's units and access points. Writes
 * either go row by row through insertOrUpdate or are bulk inserts inside one transaction.
 */
package com.jalrevel.storagegenie.data

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.jalrevel.storagegenie.Models.AccessPoint
import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.Models.StorageUnit
import com.jalrevel.storagegenie.getNullString
import com.jalrevel.storagegenie.insertOrUpdate
import java.io.FileOutputStream
import java.io.IOException

/**
 * ExternalDbHelper for querying the bundled facilities database
 */
class ExternalDbHelper(val context: Context, dbName: String) : SQLiteOpenHelper(context, dbName, null, DATABASE_VERSION) {

    /**
     * Connection opened once by openDataBase straight from DB_PATH. It is separate from the
     * helper's readableDatabase and writableDatabase, which the query methods use; close() shuts
     * both.
     */
    private var db: SQLiteDatabase? = null

    /**
     * Holds the singleton instance together with the database path and name.
     */
    companion object {
        /**
         * Set on the first getInstance call; the method is synchronized so two threads cannot each
         * build a helper.
         */
        private var sInstance: ExternalDbHelper? = null
        @Synchronized
        fun getInstance(context: Context, dbName: String): ExternalDbHelper {
            // Only the first call's context and dbName take effect. A later call with another
            // dbName still gets the first instance back.
            if (sInstance == null)
                sInstance = ExternalDbHelper(context, dbName)
            return sInstance as ExternalDbHelper
        }

        /**
         * Database path and name
         */
        var DB_PATH: String = ""
        /**
         * Companion vars shared by every instance and overwritten by each constructor run.
         * createDataBase, checkDataBase, copyDataBase and openDataBase read them rather than
         * constructor arguments.
         */
        var DB_NAME: String = ""

        /**
         * Database version
         */
        const val DATABASE_VERSION = 2
    }

    /**
     * The order matters: DB_PATH and DB_NAME must be set before openDataBase, because the copy and
     * existence checks it triggers read those vars.
     */
    init {
        DB_PATH = context.getDatabasePath(dbName).path
        DB_NAME = dbName
        openDataBase()
    }

    /**
     * Left empty because the tables come from the asset file copied in, not from SQL run here.
     */
    override fun onCreate(db: SQLiteDatabase) {

    }

    /**
     * Runs when the helper finds a stored version below DATABASE_VERSION. For a version 1 file
     * this adds facilityAutoOpen with default 0, which the facility readers need. Any other old
     * version gets no change.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val upgradeQuery = "ALTER TABLE Facilities ADD COLUMN facilityAutoOpen INTEGER default 0"
        if (oldVersion == 1) {
            db.execSQL(upgradeQuery)
        }
    }

    /**
     * Each connection the helper opens is switched off write-ahead logging, so it keeps SQLite's
     * rollback journal.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        db.disableWriteAheadLogging()
    }

    /**
     * Get list of all facilities from db
     * @return the array list of all facilities
     */
    fun getFacilityList(): MutableList<Facility> {
        // This local db shadows the field and is the helper's connection, not the one opened in
        // openDataBase.
        val db = this.readableDatabase

        val selectQuery = "SELECT * FROM Facilities"

        val c = db.rawQuery(selectQuery, null)
        val facilityList = ArrayList<Facility>()

        if (c != null) {
            if (db.isOpen) {
                if (c.moveToFirst()) {
                    do {
                        // facilityAutoOpen is stored as an integer. Any value above zero becomes
                        // true, so 1 gives true and 0 gives false, matching the 1/0 that
                        // insertFacility writes.
                        val facility = Facility(
                                c.getInt(c.getColumnIndex("facilityId")),
                                c.getNullString(c.getColumnIndex("facilityName")),
                                c.getNullString(c.getColumnIndex("facilityAccountName")),
                                c.getNullString(c.getColumnIndex("facilityAddress1")),
                                c.getNullString(c.getColumnIndex("facilityAddress2")),
                                c.getNullString(c.getColumnIndex("facilityCity")),
                                c.getNullString(c.getColumnIndex("facilityState")),
                                c.getNullString(c.getColumnIndex("facilityZip")),
                                c.getNullString(c.getColumnIndex("facilityEmail")),
                                c.getNullString(c.getColumnIndex("facilityPhone")),
                                c.getDouble(c.getColumnIndex("facilityLatitude")),
                                c.getDouble(c.getColumnIndex("facilityLongitude")),
                                c.getNullString(c.getColumnIndex("facilityPaymentUrl")),
                                c.getInt(c.getColumnIndex("facilityAutoOpen")) > 0
                        )

                        // Rows are added in the order the query returns them, since there is no
                        // ORDER BY; an empty table gives an empty list.
                        facilityList.add(facility)
                    } while (c.moveToNext())
                }
            }
        }

        // The cursor is closed here whether or not any rows were read.
        c!!.close()
        return facilityList
    }

    /**
     * Get the access point with the given id
     * @param id The access point id
     * @return AccessPoint object
     */
    fun getAccessPoint(id: Int): AccessPoint? {
        val db = this.readableDatabase
        // The id is formatted into the SQL text inside quotes rather than passed as a bound
        // argument.
        val selectQuery = "SELECT * FROM AccessPoints WHERE accessPointId = \'" + id + "\'"

        val c = db.rawQuery(selectQuery, null)
        var ap: AccessPoint? = null

        if (c != null) {
            if (db.isOpen) {
                // If several rows match, each one overwrites ap, so the last row wins. With no
                // match ap stays null.
                if (c.moveToFirst()) {
                    do {
                        /* return object if one found */
                        val accessPointId = c.getInt(c.getColumnIndex("accessPointId"))
                        val name = c.getString(c.getColumnIndex("accessPointName"))
                        val facilityId = c.getInt(c.getColumnIndex("accessPointFacilityId"))
                        ap = AccessPoint(accessPointId, name, facilityId)
                    } while (c.moveToNext())
                }

                // The cursor is closed only inside the isOpen branch.
                c.close()
            }
        }

        return ap
    }

    /**
     * Builds one Facility and fills its lists through getUnitsForFacility and
     * getAccessPointsForFacility. Those calls reach the same helper connection through
     * readableDatabase, so they run inside the transaction started below. It returns null when no
     * row matches or when any read throws.
     */
    fun getFacility(facilityId: Int): Facility? {
        val db = this.readableDatabase

        val selectQuery = "SELECT * FROM Facilities WHERE facilityId= \'" + facilityId + "\'"

        val c = db.rawQuery(selectQuery, null)
        var facility: Facility? = null
        try {
            if (c != null) {
                if (db.isOpen) {
                    // The transaction groups the facility read and the unit and access point reads
                    // that follow; it only reads, so committing it changes no data.
                    db.beginTransaction()
                    if (c.moveToFirst()) {
                        do {
                            facility = Facility(
                                    c.getInt(c.getColumnIndex("facilityId")),
                                    c.getNullString(c.getColumnIndex("facilityName")),
                                    c.getNullString(c.getColumnIndex("facilityAccountName")),
                                    c.getNullString(c.getColumnIndex("facilityAddress1")),
                                    c.getNullString(c.getColumnIndex("facilityAddress2")),
                                    c.getNullString(c.getColumnIndex("facilityCity")),
                                    c.getNullString(c.getColumnIndex("facilityState")),
                                    c.getNullString(c.getColumnIndex("facilityZip")),
                                    c.getNullString(c.getColumnIndex("facilityEmail")),
                                    c.getNullString(c.getColumnIndex("facilityPhone")),
                                    c.getDouble(c.getColumnIndex("facilityLatitude")),
                                    c.getDouble(c.getColumnIndex("facilityLongitude")),
                                    c.getNullString(c.getColumnIndex("facilityPaymentUrl")),
                                    c.getInt(c.getColumnIndex("facilityAutoOpen")) > 0
                            )

                            // The !! is needed because facility is a nullable var, even though it
                            // was just assigned.
                            val facilityUnits = getUnitsForFacility(facility!!.id)
                            val facilityAccessPoints = getAccessPointsForFacility(facility!!.id)
                            facility!!.accessPoints.addAll(facilityAccessPoints)
                            facility!!.units.addAll(facilityUnits)
                        } while (c.moveToNext())
                    }
                    // Marks the transaction to commit; endTransaction in finally then ends it.
                    db.setTransactionSuccessful()
                    c.close()
                }
            }
        } catch (ex: Exception) {
            Log.e(javaClass.toString(), "Database is not readable")
            // A facility whose units or keypads could not be read is not returned half filled.
            facility = null
            c.close()
        } finally {
            // Runs on both paths, after a normal read and after the catch, so the transaction
            // begun above is ended.
            db.endTransaction()
        }
        return facility
    }

    /**
     * Returns only the ids, not full AccessPoint objects, for the facility given by id.
     */
    fun getAccessPointIdsForFacility(id: Int): MutableList<Int> {
        val db = this.readableDatabase

        val selectQuery = "SELECT accessPointId FROM AccessPoints WHERE accessPointFacilityId = \'" + id + "\'"

        val c = db.rawQuery(selectQuery, null)
        val aps = mutableListOf<Int>()
        if (c != null) {
            if (db.isOpen) {
                if (c.moveToFirst()) {
                    do {
                        // Index 0 is safe because the query selects a single column.
                        aps.add(c.getInt(0))
                    } while (c.moveToNext())
                }

                c.close()
            }
        }

        return aps
    }

    /**
     * Gets a list of access points for provided facility
     */
    fun getAccessPointsForFacility(id: Int): MutableList<AccessPoint> {
        val db = this.readableDatabase

        // Same row mapping as getAccessPoint, but it collects every match instead of keeping the
        // last.
        val selectQuery = "SELECT * FROM AccessPoints WHERE accessPointFacilityId = \'" + id + "\'"

        val c = db.rawQuery(selectQuery, null)
        val aps = mutableListOf<AccessPoint>()
        if (c != null) {
            if (db.isOpen) {
                if (c.moveToFirst()) {
                    do {
                        val accessPointId = c.getInt(c.getColumnIndex("accessPointId"))
                        val name = c.getString(c.getColumnIndex("accessPointName"))
                        val accessPointFacilityId = c.getInt(c.getColumnIndex("accessPointFacilityId"))
                        aps.add(AccessPoint(accessPointId, name, accessPointFacilityId))
                    } while (c.moveToNext())
                }

                c.close()
            }
        }

        return aps
    }

    /**
     * Get the unit numbers for the given facility
     * @param id Facility ID
     * @return Sorted list of unit numbers as Strings
     */
    fun getUnitNums(id: Int): MutableList<String> {
        // add the Unit Numbers to an empty, dynamically growing array
        val db = this.readableDatabase

        // Only unitNumber is selected, so the loop below reads column 0.
        val selectQuery = "SELECT unitNumber FROM Units WHERE unitFacilityId = \'" + id + "\'"

        val c = db.rawQuery(selectQuery, null)
        val unitNums = mutableListOf<String>()

        if (c != null) {
            if (db.isOpen) {
                if (c.moveToFirst()) {
                    do {
                        val unitNum = c.getString(0)
                        unitNums.add(unitNum)
                    } while (c.moveToNext())
                }

                c.close()
            }
        }

        // The sort compares Strings, not numbers. For example ["9", "10", "A1"] becomes ["10",
        // "9", "A1"], because "1" sorts before "9".
        val sortedUnitNums = unitNums.sorted()

        // sorted() returns a read-only List, so toMutableList copies it to match the return type.
        return sortedUnitNums.toMutableList()
    }


    /**
     * Get the storage units for the given facility
     * @param id Facility ID
     * @return List of units
     */
    fun getUnitsForFacility(id: Int): MutableList<StorageUnit> {
        val db = this.readableDatabase

        val selectQuery = "SELECT * FROM Units WHERE unitFacilityId = \'" + id + "\'"

        val c = db.rawQuery(selectQuery, null)
        val units = mutableListOf<StorageUnit>()

        if (c != null) {
            if (db.isOpen) {
                if (c.moveToFirst()) {
                    do {
                        val unitId = c.getInt(c.getColumnIndex("unitId"))
                        val unitNumber = c.getString(c.getColumnIndex("unitNumber"))
                        val unitFacilityId = c.getInt(c.getColumnIndex("unitFacilityId"))
                        units.add(StorageUnit(unitId, unitNumber, unitFacilityId))
                    } while (c.moveToNext())
                }

                c.close()
            }
        }

        // toMutableList returns a copy of units; the caller gets a fresh list either way.
        return units.toMutableList()
    }


    /**
     * Get the unit ids for the given facility
     * @param id Facility ID
     * @return List of unit Ids
     */
    fun getUnitIds(id: Int): MutableList<Int> {
        val db = this.readableDatabase

        val selectQuery = "SELECT unitId FROM Units WHERE unitFacilityId = \'" + id + "\'"

        val c = db.rawQuery(selectQuery, null)
        val unitNums = mutableListOf<Int>()

        if (c != null) {
            if (db.isOpen) {
                if (c.moveToFirst()) {
                    do {
                        val unitNum = c.getInt(0)
                        unitNums.add(unitNum)
                    } while (c.moveToNext())
                }

                c.close()
            }
        }
        return unitNums
    }

    /**
     * Looks up one unit by facility and unit number using bound arguments. If several rows match,
     * the last one is returned; with none it returns null.
     */
    fun getUnit(facilityId: Int, unitNumber: String): StorageUnit? {
        val db = this.readableDatabase

        val selectQuery = "SELECT * FROM Units WHERE unitFacilityId = ? AND unitNumber = ?"

        // facilityId is passed as a String because rawQuery binds selection arguments as text.
        val c = db.rawQuery(selectQuery, arrayOf(facilityId.toString(), unitNumber))
        var unit: StorageUnit? = null

        if (c != null) {
            if (db.isOpen) {
                if (c.moveToFirst()) {
                    do {
                        val id = c.getInt(c.getColumnIndex("unitId"))
                        val unitNum = c.getString(c.getColumnIndex("unitNumber"))
                        val unitFacilityId = c.getInt(c.getColumnIndex("unitFacilityId"))
                        unit = StorageUnit(id, unitNum, unitFacilityId)
                    } while (c.moveToNext())
                }

                c.close()
            }
        }

        return unit
    }

    /***********
     Insertion Methods
     *********/
    /**
     * Insert list of units for given facility
     * @param units List of units to insert
     * @param facilityId Facility ID
     */
    fun insertUnitsForFacility(units: MutableList<StorageUnit>, facilityId: Int) {
        // Each unit is written as its own statement with no shared transaction, so a failure
        // midway leaves the earlier units written.
        val db = this.writableDatabase

        if (db.isOpen) {

            units.forEach {
                val values = ContentValues()
                values.put("unitId", it.id)
                values.put("unitNumber", it.unitNumber)
                // The facilityId parameter is stored, not the unit's own facility field, so every
                // unit in the list lands under this facility.
                values.put("unitFacilityId", facilityId)
                // Passes the row and a where clause matching the unit id to insertOrUpdate, which
                // picks the row to act on.
                db.insertOrUpdate("Units", values, "unitId = \'${it.id}\'")
            }

        }

    }


    /**
     * Bulk variant: all rows go in through plain insert inside one transaction.
     * SQLiteDatabase.insert returns -1 on a constraint error instead of throwing, so a duplicate
     * unitId is skipped and the rest still commit.
     */
    fun insertAllUnitsForFacility(units: MutableList<StorageUnit>, facilityId: Int) {
        val db = this.writableDatabase

        if (db.isOpen) {

            db.beginTransaction()

            try {
                // One ContentValues is reused for every unit. Each put replaces the same three
                // keys, so the previous unit's values never carry over.
                val values = ContentValues()
                units.forEach {
                    values.put("unitId", it.id)
                    values.put("unitNumber", it.unitNumber)
                    values.put("unitFacilityId", facilityId)
                    db.insert("Units", null, values)
                }
                // Reached only if no insert threw. If one did, endTransaction in finally rolls
                // every row back.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

        }

    }

    /**
     * Insert list of access points for given facility
     * @param accessPoints List of access points to insert
     * @param facilityId Facility ID
     */
    fun insertAccessPointsForFacility(accessPoints: MutableList<AccessPoint>, facilityId: Int) {
        // Same per-row pattern as insertUnitsForFacility: no transaction, and the facilityId
        // argument overrides each access point's own value.
        val db = this.writableDatabase
        if (db.isOpen) {

            accessPoints.forEach {
                val values = ContentValues()
                values.put("accessPointId", it.id)
                values.put("accessPointName", it.name)
                values.put("accessPointFacilityId", facilityId)
                db.insertOrUpdate("AccessPoints", values, "accessPointId = \'${it.id}\'")
            }

        }

    }


    /**
     * Bulk insert of access points in one transaction; duplicate ids make insert return -1 and are
     * skipped, as in insertAllUnitsForFacility.
     */
    fun insertAllAccessPointsForFacility(accessPoints: MutableList<AccessPoint>, facilityId: Int) {
        val db = this.writableDatabase
        if (db.isOpen) {

            db.beginTransaction()
            try {
                val values = ContentValues()
                accessPoints.forEach {
                    values.put("accessPointId", it.id)
                    values.put("accessPointName", it.name)
                    values.put("accessPointFacilityId", facilityId)
                    db.insert("AccessPoints", null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

    }


    /**
     * Insert data for one facility
     * @param facility Facility data to insert
     */
    fun insertFacility(facility: Facility?) {
        // A null facility is accepted and ignored, but the writable database is still opened
        // first.
        val db = this.writableDatabase

        if (db.isOpen && facility != null) {

            val values = ContentValues()
            values.put("facilityId", facility.id)
            values.put("facilityName", facility.name)
            values.put("facilityAccountName", facility.companyName)
            values.put("facilityAddress1", facility.address1)
            values.put("facilityAddress2", facility.address2)
            values.put("facilityCity", facility.city)
            values.put("facilityState", facility.state)
            values.put("facilityZip", facility.zip)
            values.put("facilityEmail", facility.email)
            values.put("facilityPhone", facility.phone)
            values.put("facilityLatitude", facility.latitude)
            values.put("facilityLongitude", facility.longitude)
            values.put("facilityPaymentUrl", facility.paymentUrl)
            // The boolean is stored as 1 or 0, the form the readers turn back into a boolean with
            // "> 0".
            values.put("facilityAutoOpen", if (facility.automaticOpen) 1 else 0)
            db.insertOrUpdate("Facilities", values, "facilityId = \'${facility.id}\'")

        }


    }


    /**
     * Inserts all facilities in one transaction. Like the other bulk methods it uses plain insert,
     * so rows whose facilityId already exists are not updated.
     */
    fun insertAllFacilities(facilities: MutableList<Facility>) {
        val db = this.writableDatabase

        if (db.isOpen) {

            db.beginTransaction()
            try {
                val values = ContentValues()
                facilities.forEach {
                    values.put("facilityId", it.id)
                    values.put("facilityName", it.name)
                    values.put("facilityAccountName", it.companyName)
                    values.put("facilityAddress1", it.address1)
                    values.put("facilityAddress2", it.address2)
                    values.put("facilityCity", it.city)
                    values.put("facilityState", it.state)
                    values.put("facilityZip", it.zip)
                    values.put("facilityEmail", it.email)
                    values.put("facilityPhone", it.phone)
                    values.put("facilityLatitude", it.latitude)
                    values.put("facilityLongitude", it.longitude)
                    values.put("facilityPaymentUrl", it.paymentUrl)
                    values.put("facilityAutoOpen", if (it.automaticOpen) 1 else 0)
                    db.insert("Facilities", null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }


    /**
     * Deletes only Facilities rows. Units and AccessPoints are left alone unless their own remove
     * methods are called.
     */
    fun removeAllFacilities() {
        val db = this.writableDatabase
        if (db.isOpen) {
            db.delete("Facilities", null, null)
        }
    }

    /********************
     * Remove unit methods
     **********************/
    fun removeUnits(ids: MutableList<Int>) {
        // Issues one DELETE per id with no transaction. An empty list deletes nothing, and an id
        // with no row is simply a no-op.
        val db = this.writableDatabase
        if (db.isOpen) {
            ids.forEach {
                db.delete("Units", "unitId = \'$it\'", null)
            }
        }
    }

    fun removeAllUnits() {
        val db = this.writableDatabase
        if (db.isOpen) {
            db.delete("Units", null, null)
        }
    }

    /**
     * Deletes every unit row whose unitFacilityId matches, in a single statement.
     */
    fun removeUnitsForFacility(facilityId: Int) {
        val db = this.writableDatabase
        if (db.isOpen) {
            db.delete("Units", "unitFacilityId = \'$facilityId\'", null)
        }
    }

    /**
     * One DELETE per access point id, with the same no-transaction behavior as removeUnits.
     */
    fun removeAccessPoints(ids: MutableList<Int>) {
        val db = this.writableDatabase
        if (db.isOpen) {
            ids.forEach {
                db.delete("AccessPoints", "accessPointId= \'$it\'", null)
            }
        }
    }

    fun removeAllAccessPoints() {
        val db = this.writableDatabase
        if (db.isOpen) {
            db.delete("AccessPoints", null, null)
        }
    }

    /**
     * Deletes every access point of one facility in a single statement.
     */
    fun removeAccessPointsForFacility(facilityId: Int) {
        val db = this.writableDatabase
        if (db.isOpen) {
            db.delete("AccessPoints", "accessPointFacilityId = \'$facilityId\'", null)
        }
    }

    /***************
     Database Methods
     *****************/

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    private fun createDataBase() {

        // If no file exists at DB_NAME's database path, the asset is copied in. If a file exists,
        // reading Facilities is tried first, and any exception from that read leads to a fresh
        // copy over it.
        val dbExist = checkDataBase()
        if (!dbExist) {
            // By calling this method and empty database will be created into the default system path
            // of your application so we are gonna be able to overwrite that database with our database.
            startCopyDatabaseOperation()
        } else {
            // Opening through the helper here also runs its version check, so a version 1 file is
            // upgraded by onUpgrade before the probe query.
            val readableDatabase = this.readableDatabase

            try {
                val selectQuery = "SELECT * FROM Facilities"
                val c = readableDatabase.rawQuery(selectQuery, null)
                c.moveToFirst()
                c.close()
            } catch (e: Exception) {
                Log.e(javaClass.toString(), "Database is not readable")
                try {
                    // The probe's connection is closed first, so the next read opens the copy.
                    this.close()
                    copyDataBase()
                } catch (x: IOException) {
                    Log.e(javaClass.toString(), "Copying error")
                    // The IOException is turned into an Error, so construction fails rather than
                    // going on without a database.
                    throw Error("Error copying database!")
                }

            }

            // Logged on the whole else branch, including after a recopy.
            Log.i(javaClass.toString(), "Database already exists")
        }
    }

    @Throws(IOException::class)
    private fun startCopyDatabaseOperation() {
        // Opening and then closing the helper's database makes it create the file and its
        // directory, and releases the connection before copyDataBase writes over that file.
        this.readableDatabase
        this.close()

        try {

            copyDataBase()
        } catch (e: IOException) {
            Log.e(javaClass.toString(), "Copying error")
            throw Error("Error copying database!")
        }

    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private fun checkDataBase(): Boolean {
        // Only checks that the file exists, not that it holds the expected tables;
        // createDataBase's probe query covers that.
        return context.getDatabasePath(DB_NAME).exists()
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     */
    @Throws(IOException::class)
    private fun copyDataBase() {

        //Open your local db as the input stream
        val myInput = context.assets.open(DB_NAME)

        // Path to the just created empty db
        val outFileName = DB_PATH

        //Open the empty db as the output stream
        val myOutput = FileOutputStream(outFileName)

        // transfer bytes from the inputfile to the outputfile
        try {
            // Copies in 1024-byte chunks. For example a 2500-byte asset is written as 1024, 1024
            // and 452 bytes, after which read returns -1 and the loop stops.
            val buffer = ByteArray(1024)
            var length: Int = myInput.read(buffer)
            while (length > 0) {
                myOutput.write(buffer, 0, length)
                length = myInput.read(buffer)
            }
        } finally {
            //Close the streams, also when a read or write fails
            myOutput.close()
            // Output is closed before input; both are closed even when a read or write throws.
            myInput.close()
        }

    }

    /**
     * Runs once from init. When db is still null it makes sure the file is in place and then opens
     * it read-write from DB_PATH. Any later call returns the stored connection without checking
     * the file again.
     */
    @Throws(SQLException::class)
    private fun openDataBase(): SQLiteDatabase? {
        val myPath = DB_PATH
        if (db == null) {
            createDataBase()
            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE)
        }
        return db

    }

    /**
     * Synchronized like getInstance. It closes the field connection first and then the helper's
     * own connection through super.close().
     */
    @Synchronized
    override fun close() {

        db?.close()
        super.close()

    }

}
