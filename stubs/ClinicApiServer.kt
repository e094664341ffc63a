/*
 * Stand-in for the clinic's API server (BASE_URL in services/ApiClient.kt), which can't be had here.
 * It does that server's work in memory for the endpoints services/ApiService.kt calls: employee
 * logins against stubs/employees.json with bearer tokens, customers, jaw-pressure records with the
 * figures computed from their points, and the e-mail of a record, which it composes and logs (no
 * mail leaves this machine). Tests and the start command run it in their JVM; stubs/hosts, given as
 * -Djdk.net.hosts.file, maps the API's host name to 127.0.0.1. It serves HTTPS with the key and
 * self-signed certificate in stubs/tls.p12, which the JVM trusts as -Djavax.net.ssl.trustStore.
 */
@file:Suppress("UNCHECKED_CAST")

package clinicserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.roundToInt

object ClinicApiServer {
    private const val PORT = 8002
    private val GENDERS = mapOf(1 to ("Erkek" to "E"), 2 to ("Kadın" to "K"), 3 to ("Diğer" to "D"))

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val employees = json.fromJson(File("stubs/employees.json").readText()) as List<Map<String, Any?>>
    private val sessions = HashMap<String, Map<String, Any?>>()
    private val customers = LinkedHashMap<Int, Map<String, Any?>>()
    private val records = LinkedHashMap<Int, Map<String, Any?>>()
    private var lastId = 0
    private var server: HttpServer? = null

    private class Failure(val status: Int, message: String) : Exception(message)

    /** Starts once per JVM: a copy of this class in another class loader finds the port taken. */
    @Synchronized
    fun start() {
        if (server != null) return
        server = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0).apply {
                httpsConfigurator = HttpsConfigurator(tlsContext())
                createContext("/api/", ::answer)
                start()
            }
        } catch (e: BindException) {
            null
        }
    }

    /** The server's key and self-signed certificate for the API's host name, from stubs/tls.p12. */
    private fun tlsContext(): SSLContext {
        val password = "jawpressure-stub".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/tls.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
    }

    // The server's single dispatcher thread runs every exchange, so the maps need no locks.
    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (e: Failure) {
            e.status to mapOf("data" to mapOf("error" to e.message))
        } catch (e: Exception) {
            400 to mapOf("data" to mapOf("error" to "Geçersiz istek: ${e.message}"))
        }
        val bytes = json.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path.removePrefix("/api/").split("/")
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) emptyMap() else json.fromJson(text) as Map<String, Any?>
        val call = "${exchange.requestMethod} ${path[0]}"
        if (call == "POST loginEmployee") return login(body)
        val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val employee = sessions[authorization.removePrefix("Bearer ")]
            ?.takeIf { authorization.startsWith("Bearer ") }
            ?: throw Failure(401, "Oturum geçersiz.")
        return when (call) {
            "GET getCustomers" -> customers.values.toList()
            "POST createCustomer" -> createCustomer(body["customer"] as Map<String, Any?>)
            "DELETE deleteCustomer" -> deleteCustomer(path[1].toInt())
            "POST createJawPressureRecord" -> createRecord(body)
            "GET getJawPressureRecords" -> recordsOf(path[1].toInt())
            "POST sendRecordsByEmail" -> sendByEmail(employee, (body["recordId"] as Double).toInt())
            else -> throw Failure(404, "Bilinmeyen adres.")
        }
    }

    private fun login(body: Map<String, Any?>): Any {
        val account = employees.firstOrNull { it["email"] == body["email"] && it["password"] == body["password"] }
            ?: throw Failure(401, "E-posta veya şifre hatalı.")
        val employee = account - "password"
        val token = UUID.randomUUID().toString()
        sessions[token] = employee
        return mapOf("employee" to employee, "token" to token)
    }

    private fun createCustomer(customer: Map<String, Any?>): Any {
        val name = (customer["name"] as? String)?.trim().orEmpty()
        val surname = (customer["surname"] as? String)?.trim().orEmpty()
        if (name.isEmpty() || surname.isEmpty()) throw Failure(400, "Ad ve soyad zorunludur.")
        // The form sends dd.MM.yyyy; customers carry ISO dates.
        val birthdate = (customer["birthdate"] as? String)
            ?.let { LocalDate.parse(it, DateTimeFormatter.ofPattern("dd.MM.yyyy")).toString() }
        val genderId = (customer["genderId"] as? Double)?.toInt()
        val gender = GENDERS[genderId]?.let { (long, short) -> mapOf("id" to genderId, "name" to long, "shortName" to short) }
        val id = ++lastId
        val created = mapOf("id" to id, "name" to name, "surname" to surname, "birthdate" to birthdate, "gender" to gender)
        customers[id] = created
        return created
    }

    private fun deleteCustomer(id: Int): Any {
        customers.remove(id) ?: throw Failure(404, "Hasta bulunamadı.")
        records.values.removeIf { it["customerId"] == id }
        return mapOf("data" to mapOf("deleted" to id))
    }

    private fun createRecord(body: Map<String, Any?>): Any {
        val customerId = (body["customerId"] as Double).toInt()
        if (customerId !in customers) throw Failure(404, "Hasta bulunamadı.")
        val points = (body["points"] as List<Map<String, Any?>>? ?: emptyList())
            .map { (it["tMillis"] as Double).toLong() to it["value"] as Double }
        if (points.isEmpty()) throw Failure(400, "Ölçüm noktası yok.")
        val values = points.map { it.second }
        // Times run from the start of the recording, so the last one is its length.
        val durationSec = points.maxOf { it.first } / 1000.0
        val id = ++lastId
        val record = mapOf(
            "id" to id,
            "customerId" to customerId,
            "startedAt" to body["startedAt"],
            "toothNumber" to (body["toothNumber"] as Double?)?.toInt(),
            "sampleRateHz" to if (durationSec > 0) (points.size / durationSec).roundToInt() else null,
            "points" to points.map { (tMillis, value) -> mapOf("value" to value, "tMillis" to tMillis) },
            "isActive" to true,
            "createdAt" to OffsetDateTime.now().toString(),
            "durationSec" to durationSec,
            "maxValue" to values.max(),
            "minValue" to values.min(),
            "avgValue" to values.average(),
            // The sensor's readings are forces, so the peak reading is the peak force.
            "maxForce" to values.max()
        )
        records[id] = record
        return record
    }

    private fun recordsOf(customerId: Int): Any {
        val list = records.values.filter { it["customerId"] == customerId }.reversed()
        return mapOf("total" to list.size, "limit" to list.size, "offset" to 0, "data" to list)
    }

    private fun sendByEmail(employee: Map<String, Any?>, recordId: Int): Any {
        val record = records[recordId] ?: throw Failure(404, "Kayıt bulunamadı.")
        val customer = customers.getValue(record["customerId"] as Int)
        val points = record["points"] as List<Map<String, Any?>>
        val mail = listOf(
            "Kime: ${employee["email"]}",
            "Konu: Çene basınç kaydı #$recordId - ${customer["name"]} ${customer["surname"]}",
            "Tarih: ${record["createdAt"]}",
            "Maks. kuvvet: ${record["maxForce"]} N, süre: ${record["durationSec"]} s, ${points.size} nokta",
            "t (ms);değer"
        ) + points.map { "${it["tMillis"]};${it["value"]}" }
        println(mail.joinToString("\n"))
        return mapOf("data" to mapOf("to" to employee["email"], "recordId" to recordId))
    }
}
