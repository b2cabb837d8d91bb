// Stands in for the facilities API server that ApiService calls: a local HTTP server on
// 127.0.0.1 (random port) serving the six endpoints, each answer computed from the request and
// the data file stubs/data/facilities.json (facilities with units and keypads, tenants, events).
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * start() listens, url is the base URL to put in the app's "apiBaseUrl" setting (ends with "/"),
 * shutdown() stops. Unknown paths, facilities and keypads answer 404.
 */
class FacilitiesServer(dataFile: File = File("stubs/data/facilities.json")) {

    /** A tenant's rental of one unit; keypads null means every keypad of the facility. */
    private class Tenant(
        val facilityId: Int,
        val unitId: Int,
        val firstName: String,
        val lastName: String,
        val accessCode: String,
        val keypads: List<Int>?
    )

    private class Event(
        val eventId: Int,
        val facilityId: Int,
        val unitId: Int,
        val keypadId: Int,
        val eventType: String,
        val created: Long
    )

    private class Data(val facilities: List<JsonObject>, val tenants: List<Tenant>, val events: List<Event>)

    /** The body the app posts for the history (PostEvent). */
    private class EventQuery(val page: Int, val row: Int, val start: Long, val units: List<PostUnit>?)

    private class PostUnit(val lastName: String?, val unitId: Int, val accessCode: String?)

    /** The body the app posts for the keypads a tenant may use; unitId is left out for all units. */
    private class KeypadQuery(val lastName: String?, val accessCode: String?, val unitId: Int?)

    private val gson = Gson()
    // Gson reads leniently, so the comment lines at the top of the data file are skipped.
    private val data: Data = dataFile.reader().use { gson.fromJson(it, Data::class.java) }
    private val server = MockWebServer()

    val url: String
        get() = "http://127.0.0.1:${server.port}/"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() {
        server.shutdown()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val path = url.pathSegments()
        val get = request.method == "GET"
        // updatedAfter is in epoch seconds, like the app's facilitiesTimestamp.
        val after = url.queryParameter("updatedAfter")?.toLongOrNull() ?: -1L
        return when {
            get && path == listOf("genie", "facilities") -> facilities(null, after)
            get && path.size == 4 && path[0] == "genie" && path[1] == "accounts" && path[3] == "facilities" ->
                facilities(path[2].toIntOrNull() ?: return notFound(), after)
            get && path.size == 4 && path.take(3) == listOf("genie", "facilities", "keypads") ->
                json(data.facilities.firstOrNull { keypadIds(it).contains(path[3].toIntOrNull()) })
            get && path.size == 3 && path.take(2) == listOf("genie", "facilities") ->
                json(facility(path[2].toIntOrNull()))
            request.method == "POST" && path.size == 4 && path.take(2) == listOf("genie", "facilities") -> {
                val facility = facility(path[2].toIntOrNull()) ?: return notFound()
                val body = request.body.readUtf8()
                when (path[3]) {
                    "events" -> events(facility, gson.fromJson(body, EventQuery::class.java))
                    "keypads" -> keypads(facility, gson.fromJson(body, KeypadQuery::class.java))
                    else -> notFound()
                }
            }
            else -> notFound()
        }
    }

    /** The facilities of the account (all when null) updated after the given time. */
    private fun facilities(accountId: Int?, updatedAfter: Long): MockResponse {
        val list = data.facilities.filter {
            (accountId == null || it.get("accountId").asInt == accountId) && it.get("updated").asLong > updatedAfter
        }
        return json(mapOf("facilities" to list))
    }

    /**
     * The events of the posted units whose last name and access code match the unit's tenant,
     * created after start, newest first, row events from page * row on.
     */
    private fun events(facility: JsonObject, query: EventQuery): MockResponse {
        val id = facility.get("id").asInt
        val proven = (query.units ?: emptyList()).mapNotNull { unit ->
            tenantsOf(id).firstOrNull {
                it.unitId == unit.unitId && it.lastName.equals(unit.lastName, true) && it.accessCode == unit.accessCode
            }
        }
        val matching = data.events
            .filter { event -> event.facilityId == id && event.created > query.start && proven.any { it.unitId == event.unitId } }
            .sortedByDescending { it.created }
        val results = matching.drop(query.page * query.row).take(query.row).map { event ->
            val tenant = proven.first { it.unitId == event.unitId }
            mapOf(
                "eventId" to event.eventId,
                "unitId" to event.unitId,
                "firstName" to tenant.firstName,
                "lastName" to tenant.lastName,
                "deviceName" to named(facility, "keypads", "id", event.keypadId, "name"),
                "unitNumber" to named(facility, "units", "id", event.unitId, "unitNumber"),
                "eventType" to event.eventType,
                "created" to event.created,
                "facilityId" to id
            )
        }
        return json(mapOf(
            "total" to matching.size,
            "skip" to query.page * query.row,
            "take" to query.row,
            "eventsAfter" to query.start,
            "results" to results
        ))
    }

    /**
     * The keypads the tenant may use: the union over the tenant's matching units (one unit when
     * unitId is given) of each unit's allowed keypads. 403 when last name and code match no unit.
     */
    private fun keypads(facility: JsonObject, query: KeypadQuery): MockResponse {
        val tenants = tenantsOf(facility.get("id").asInt).filter {
            it.lastName.equals(query.lastName, true) && it.accessCode == query.accessCode &&
                (query.unitId == null || it.unitId == query.unitId)
        }
        if (tenants.isEmpty()) return MockResponse().setResponseCode(403)
        val allowed = tenants.flatMap { it.keypads ?: keypadIds(facility) }.distinct()
        return json(mapOf("keypadDeviceIds" to allowed))
    }

    private fun facility(id: Int?): JsonObject? = data.facilities.firstOrNull { it.get("id").asInt == id }

    private fun tenantsOf(facilityId: Int): List<Tenant> = data.tenants.filter { it.facilityId == facilityId }

    private fun keypadIds(facility: JsonObject): List<Int> = facility.getAsJsonArray("keypads").map { it.asJsonObject.get("id").asInt }

    /** The text field of the facility's list entry whose key equals value, "" when none. */
    private fun named(facility: JsonObject, list: String, key: String, value: Int, field: String): String =
        facility.getAsJsonArray(list).map { it.asJsonObject }.firstOrNull { it.get(key).asInt == value }?.get(field)?.asString ?: ""

    /** 200 with the JSON of the answer, or 404 when there is none. */
    private fun json(answer: Any?): MockResponse =
        if (answer == null) notFound()
        else MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(answer))

    private fun notFound(): MockResponse = MockResponse().setResponseCode(404)
}
