package com.jalrevel.storagegenie

import android.database.sqlite.SQLiteDatabase
import com.jalrevel.storagegenie.Models.AccessActivity
import com.jalrevel.storagegenie.data.DatabaseHelper
import com.jalrevel.storagegenie.data.ExternalDbHelper
import com.jalrevel.storagegenie.data.TenantDatabaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The seed DB comes from the asset and is upgraded; old tenant DBs upgrade to the fresh schema. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app = TestPhone.app

    @After
    fun tearDown() = TestPhone.freshDatabases()

    /** Each table's columns as "name type", in order. */
    private fun SQLiteDatabase.schema(): Map<String, List<String>> =
        rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            .associateWith { table ->
                rawQuery("PRAGMA table_info($table)", null).use { c ->
                    generateSequence { if (c.moveToNext()) c.getString(1) + " " + c.getString(2) else null }.toList()
                }
            }

    @Test
    fun seedDbIsCopiedFromTheAssetOnFirstRunAndUpgraded() {
        // Deleting the file first makes the helper's constructor copy the asset, and the file
        // exists as soon as the helper is built.
        app.deleteDatabase(getDataBaseName())
        val helper = ExternalDbHelper(app, getDataBaseName())
        assertTrue(app.getDatabasePath(getDataBaseName()).exists())
        // The asset is a version-1 file: the helper's first use adds facilityAutoOpen.
        assertEquals(listOf(1201, 1202, 1305), helper.getFacilityList().map { it.id })
        // Reading the facilities opened the database, which upgraded it from version 1 to version
        // 2.
        assertEquals(2, helper.readableDatabase.version)
        assertTrue(helper.readableDatabase.schema()["Facilities"]!!.contains("facilityAutoOpen INTEGER"))
        helper.close()

        // A file the probe can't read (no Facilities table) is replaced by the asset, and read from there.
        app.deleteDatabase(getDataBaseName())
        // An empty file at version 2, so no upgrade runs and only the probe can find it unusable.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(getDataBaseName()), null).apply { version = 2; close() }
        val replaced = ExternalDbHelper(app, getDataBaseName())
        assertEquals(listOf(1201, 1202, 1305), replaced.getFacilityList().map { it.id })
        replaced.close()
    }

    @Test
    fun facilityIdIsTheKeyAndHistoryKeepsItsWholeTimestamp() {
        app.deleteDatabase(DatabaseHelper.DATABASE_NAME)
        val helper = DatabaseHelper(app)
        val facility = StorageGenie.seedDb.getFacility(1201)!!
        // Inserting the same facility twice leaves one row, because the id is the key.
        repeat(2) { helper.insertFacility(facility) } // a repeated sync
        assertEquals(listOf(1201), helper.getFacilities().map { it.id })
        helper.close()

        // A millisecond time beyond the Int range; a value stored in fewer bits would not read
        // back equal.
        val millis = 1747062300000L
        StorageGenie.tenantDb.insertAccessActivities(listOf(AccessActivity(9001, 3001, "Ann", "Lee", "Front Gate", "12", "Access Granted", millis, 1201)), 1201)
        assertEquals(millis, StorageGenie.tenantDb.getAccessHistoryForFacility(1201).single().createdDate)
    }

    @Test
    fun tenantDbUpgradesFromEveryOldVersionToTheFreshSchema() {
        val name = TenantDatabaseHelper.DATABASE_NAME
        app.deleteDatabase(name)
        // A database created fresh gives the schema that every upgrade must end at.
        val fresh = TenantDatabaseHelper(app).readableDatabase
        val expected = fresh.schema()
        // Units and history are as old as version 1; onUpgrade only touches the facilities and keypads.
        val unchanged = fresh.rawQuery("SELECT sql FROM sqlite_master WHERE name IN ('TenantUnits', 'AccessHistory')", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        fresh.close()
        // Six column definitions in the order the old versions take them, each in the form
        // tenantFacilityLastName TEXT with a trailing comma for the CREATE statement.
        val facilityColumns = listOf("LastName TEXT", "Nickname TEXT", "CreatedDate TEXT", "AutomaticOpen INTEGER default 0",
            "PreferenceUpdated INTEGER default 0", "NonTenant INTEGER default 0").map { "tenantFacility$it," }
        // Version 1 had the first 3 columns, version 2 the first 5, and version 3 all 6.
        mapOf(1 to 3, 2 to 5, 3 to 6).forEach { (version, columns) ->
            app.deleteDatabase(name)
            SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null).apply {
                execSQL("CREATE TABLE TenantFacilities(tenantFacilityId INTEGER PRIMARY_KEY," +
                    facilityColumns.take(columns).joinToString("") + "UNIQUE (tenantFacilityId) ON CONFLICT REPLACE)")
                // The units and history tables are created from their fresh SQL, since onUpgrade
                // leaves them alone.
                unchanged.forEach { execSQL(it) }
                execSQL("INSERT INTO TenantFacilities(tenantFacilityId, tenantFacilityLastName) VALUES (?, ?)", arrayOf(1201, "Lee"))
                // Setting the version makes the next helper run onUpgrade from it.
                this.version = version
                close()
            }
            val helper = TenantDatabaseHelper(app)
            // The message names the starting version when a comparison fails.
            assertEquals("from $version", expected, helper.readableDatabase.schema())
            // The kept row reads its new flags as off, and the new keypad table allows every keypad.
            val kept = helper.getTenantFacility(1201)!!
            assertEquals("Lee", kept.lastName)
            assertFalse(kept.automaticOpen || kept.preferenceUpdated || kept.nonTenant)
            assertTrue(helper.isInRestrictedList(1001, 1201))
            helper.close()
        }
    }
}
