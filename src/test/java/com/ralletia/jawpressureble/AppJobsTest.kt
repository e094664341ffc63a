/*
 * Drives MainActivity under Robolectric through Compose test rules, one user job per test, against
 * ClinicApiServer running in the same JVM. setUp starts the server, where a repeated start does
 * nothing, and wipes the app's DataStore, so no test inherits a saved token. The server's
 * in-memory customers and records are never cleared, so they carry over between tests; list checks
 * therefore refresh and scroll to the names each test creates. Helpers wait up to ten seconds for
 * visible text, and some tests call ApiClient.apiService directly to seed data or to check the
 * server's state.
 */
package com.ralletia.jawpressureble

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import clinicserver.ClinicApiServer
import com.ralletia.jawpressureble.data.auth.SessionManager
import com.ralletia.jawpressureble.data.auth.dataStore
import com.ralletia.jawpressureble.data.model.CreateCustomerRequest
import com.ralletia.jawpressureble.data.model.CreateJawPressureRecordRequest
import com.ralletia.jawpressureble.data.model.CustomerCreateDto
import com.ralletia.jawpressureble.data.model.JawPressurePointDto
import com.ralletia.jawpressureble.data.model.SendRecordsByEmailRequest
import com.ralletia.jawpressureble.services.ApiClient
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.HttpException

/** Each job from MainActivity, as a user drives it, against the server replacement in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppJobsTest {
    /**
     * createEmptyComposeRule attaches to no activity itself; each test launches MainActivity
     * through ActivityScenario in start().
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set by start. tearDown closes whichever scenario the test left open, and tests that relaunch
     * close the previous one first.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        ClinicApiServer.start()
        // Clearing the whole store removes any saved token and anything else kept there, so a test
        // opens on the login screen unless it saves a token itself.
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    @Test
    fun startsOnLoginAndAsksForBothFields() {
        start()
        rule.onNodeWithText("Personel Girişi").assertExists()
        // Both fields are still empty when the button is clicked.
        rule.onNodeWithText("Giriş Yap").performClick()
        rule.onNodeWithText("E-posta ve şifre zorunludur.").assertExists()
    }

    @Test
    fun loginSavesTokenAndNextStartOpensPatientList() {
        // StringBuffer is used because log records can arrive from the HTTP client's threads
        // rather than the test thread.
        val httpLog = StringBuffer()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { httpLog.appendLine(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        // The handler collects what is logged through the java.util.logging logger named after
        // OkHttpClient while logIn runs, and is removed right after.
        val logger = Logger.getLogger(OkHttpClient::class.java.name).apply { addHandler(handler) }
        logIn()
        logger.removeHandler(handler)
        val token = savedToken()!!
        assertTrue(token.isNotBlank())
        // The login call must show up in the captured log, which proves logging was captured at
        // all, while neither the password nor the issued token may appear in it.
        assertTrue(httpLog.contains("loginEmployee"))
        assertFalse(httpLog.contains(PASSWORD) || httpLog.contains(token))
        scenario!!.close()
        // The relaunch reads the saved token, so it must open the patient list without logging in
        // again.
        start()
        rule.onNodeWithText("Hastalar").assertExists()
    }

    @Test
    fun refusedLoginShowsTheError() {
        // expectList is false because a refused login stays on the login form.
        logIn(password = "yanlis", expectList = false)
        // The refusal is shown as text that contains the HTTP status code.
        waitFor("HTTP 401", substring = true)
        // A refused login must leave no token behind.
        assertNull(savedToken())
    }

    @Test
    fun rememberedCredentialsFillTheLoginForm() {
        logIn(remember = true)
        rule.onNodeWithText("Cikis").performClick()
        waitForLogout()
        scenario!!.close()
        start()
        // After logout and a relaunch, the e-mail field must already be filled, and a bare click
        // on Giriş Yap must reach the list, so the password was kept too.
        waitFor(EMAIL)
        rule.onNodeWithText("Giriş Yap").performClick()
        waitFor("Hastalar")
    }

    @Test
    fun logoutClearsTokenAndFinishes() {
        logIn()
        rule.onNodeWithText("Cikis").performClick()
        rule.onNodeWithText("Personel Girişi").assertExists()
        // Logout both shows the login screen and finishes the activity.
        scenario!!.onActivity { assertTrue(it.isFinishing) }
        waitForLogout()
        // Without the token no Authorization header goes out, and the server refuses.
        val refused = runCatching { runBlocking { ApiClient.apiService.getCustomers() } }.exceptionOrNull()
        // The cast fails the test if the call failed in any way other than an HTTP error response.
        assertEquals(401, (refused as HttpException).code())
    }

    @Test
    fun patientListShowsAgeAndGenderAndRefreshes() {
        logIn()
        // Born thirty years ago plus one day, the patient turns 30 tomorrow, so the list must
        // still show age 29; an age computed from years alone would give 30.
        val birthdate = LocalDate.now().minusYears(30).plusDays(1)
        createCustomer("Ayla", "Kurt", birthdate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), 2)
        // A null birthdate must show "-" as the age; genderId 1 and 2 must show as Erkek and
        // Kadın.
        createCustomer("Mert", "Kurt", null, 1)
        showInList("Ayla Kurt")
        rule.onNode(hasText("Ayla Kurt") and hasText("Yas: 29 \u2022 Cinsiyet: Kadın")).assertExists()
        showInList("Mert Kurt")
        rule.onNode(hasText("Mert Kurt") and hasText("Yas: - \u2022 Cinsiyet: Erkek")).assertExists()
    }

    @Test
    fun refusedTokenShowsErrorAndRetry() {
        // A token the server never issued makes the first customer request fail with 401, and the
        // list must then offer Tekrar Dene.
        runBlocking { SessionManager(context).saveToken("gecersiz") }
        start()
        waitFor("HTTP 401", substring = true)
        rule.onNodeWithText("Tekrar Dene").assertExists()
    }

    @Test
    fun newPatientIsPostedThroughTheForm() {
        logIn()
        rule.onNodeWithText("Yeni Hasta Ekle").performClick()
        // Saving the empty form must first be refused with the required-names message.
        rule.onNodeWithText("Kaydet").performClick()
        rule.onNodeWithText("Ad ve soyad zorunludur.").assertExists()
        rule.onNodeWithText("Ad").performTextInput("Zeynep")
        rule.onNodeWithText("Soyad").performTextInput("Form")
        rule.onNodeWithText("Doğum Tarihi").performClick()
        // The age of 2 asserted below depends on these two clicks on the third "-" node in the
        // date picker.
        repeat(2) { rule.onAllNodesWithText("-")[2].performClick() }
        rule.onNodeWithText("Tamam").performClick()
        // Erkek is picked and then replaced by Kadın, so the last choice must win.
        rule.onNodeWithText("Erkek").performClick()
        rule.onNodeWithText("Kadın").performClick()
        rule.onNodeWithText("Kaydet").performClick()
        waitFor("Hastalar")
        showInList("Zeynep Form")
        rule.onNode(hasText("Zeynep Form") and hasText("Yas: 2 \u2022 Cinsiyet: Kadın")).assertExists()
    }

    @Test
    fun patientIsDeletedAfterConfirming() {
        logIn()
        createCustomer("Silinecek", "Hasta")
        showInList("Silinecek Hasta")
        // Both buttons read Sil, so the one in the row is matched through its row ancestor and the
        // confirming one through the dialog.
        rule.onNode(hasText("Sil") and hasAnyAncestor(hasText("Silinecek Hasta"))).performClick()
        rule.onNode(hasText("Sil") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Silinecek Hasta").fetchSemanticsNodes().isEmpty() }
        // A vanished row is not enough: the server must no longer return the customer either.
        assertTrue(runBlocking { ApiClient.apiService.getCustomers() }.none { it.name == "Silinecek" })
    }

    @Test
    fun patientDetailListsRecordsAndDrawsTheSelectedOne() {
        logIn()
        val id = createCustomer("Detay", "Hasta")
        // The first record peaks at 4 N over three points; the second holds the single point 3,
        // which is too few to draw.
        createRecord(id, 1.0, 4.0, 2.0)
        createRecord(id, 3.0)
        showInList("Detay Hasta")
        rule.onNodeWithText("Detay Hasta").performClick()
        waitFor("Maks.Kuvvet: 3 N")
        // Newest first: the one-point record is selected and cannot be drawn.
        rule.onNode(hasText("Maks.Kuvvet: 3 N") and hasText("Secili")).assertExists()
        rule.onNodeWithText("Grafik icin en az 2 nokta gerekli.").assertExists()
        // Selecting the three-point record must remove the too-few-points notice.
        rule.onNodeWithText("Maks.Kuvvet: 4 N").performClick()
        rule.onNode(hasText("Maks.Kuvvet: 4 N") and hasText("Secili")).assertExists()
        rule.onNodeWithText("Grafik icin en az 2 nokta gerekli.").assertDoesNotExist()
    }

    @Test
    fun measurementIsRecordedSavedAndListed() {
        logIn()
        // recordFor ends with a stopped recording. A tooth number and a save must then lead back
        // to Hasta Detay showing a record summary.
        recordFor("Olcum")
        rule.onNodeWithText("Diş No").performTextInput("36")
        rule.onNodeWithText("Kaydet").performClick()
        waitFor("Maks.Kuvvet", substring = true)
        rule.onNodeWithText("Hasta Detay").assertExists()
    }

    @Test
    fun failedSaveShowsTheServerError() {
        logIn()
        val id = recordFor("Kayip")
        // The patient is deleted on the server behind the open measurement screen, so saving must
        // surface the server's "Hasta bulunamadı." message.
        runBlocking { ApiClient.apiService.deleteCustomer(id) }
        rule.onNodeWithText("Kaydet").performClick()
        waitFor("Hasta bulunamadı.")
    }

    @Test
    fun recordIsSentByEmail() {
        logIn()
        val record = createRecord(createCustomer("Posta", "Hasta"), 2.0, 5.0)
        // Sending a known record must succeed, and record id -1 must be refused with 404; both
        // calls bypass the UI.
        runBlocking { ApiClient.apiService.sendRecordsByEmail(SendRecordsByEmailRequest(record)) }
        val unknown = runCatching {
            runBlocking { ApiClient.apiService.sendRecordsByEmail(SendRecordsByEmailRequest(-1)) }
        }.exceptionOrNull()
        assertEquals(404, (unknown as HttpException).code())
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * onNode(isToggleable()) needs the remember checkbox to be the only toggleable node on the
     * login form.
     */
    private fun logIn(password: String = PASSWORD, remember: Boolean = false, expectList: Boolean = true) {
        start()
        rule.onNodeWithText("E-posta").performTextInput(EMAIL)
        rule.onNodeWithText("Şifre").performTextInput(password)
        if (remember) rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Giriş Yap").performClick()
        if (expectList) waitFor("Hastalar")
    }

    private fun showInList(name: String) {
        // Refreshing makes the list fetch customers created through the API after it loaded.
        // Because earlier tests leave rows behind, the scroll is what brings the wanted row on
        // screen.
        rule.onNodeWithText("Listeyi Yenile").performClick()
        // Waits until no Yukleniyor... text remains, that is, until the refresh has finished.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Yukleniyor...").fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(name))
    }

    /**
     * A fresh SessionManager reads the token straight from DataStore; null means no token is
     * saved.
     */
    private fun savedToken() = runBlocking { SessionManager(context).tokenFlow.first() }

    // "Cikis" clears the token in the background; DataStore runs the edit on the main looper, which this idles.
    private fun waitForLogout() = rule.waitUntil(10_000) { rule.waitForIdle(); savedToken() == null }

    private fun waitFor(text: String, substring: Boolean = false) {
        // Polls the semantics tree for up to 10 s. substring lets it match text such as "HTTP 401"
        // inside a longer message.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun createCustomer(name: String, surname: String, birthdate: String? = null, genderId: Int? = null) =
        runBlocking {
            // Returns the server's new id; !! fails the test if the response has none.
            ApiClient.apiService.createCustomer(CreateCustomerRequest(CustomerCreateDto(name, surname, birthdate, genderId)))
        }.id!!

    private fun createRecord(customerId: Int, vararg values: Double) = runBlocking {
        // Point i gets tMillis 500 × (i + 1), so values 1, 4 and 2 sit at 500, 1000 and 1500 ms.
        val points = values.mapIndexed { i, value -> JawPressurePointDto(value, 500L * (i + 1)) }
        ApiClient.apiService.createJawPressureRecord(CreateJawPressureRecordRequest(customerId, points = points))
    }.id!!

    // A new patient, from the list to a stopped recording on the measurement screen.
    private fun recordFor(name: String): Int {
        val id = createCustomer(name, "Hasta")
        showInList("$name Hasta")
        rule.onNodeWithText("$name Hasta").performClick()
        // A new patient has no records, so this text shows that the detail screen has loaded.
        waitFor("Kayit bulunamadi.")
        rule.onNodeWithText("Yeni Ölçüm Oturumu Başlat").performClick()
        rule.onNodeWithText("Cihaza Bağlan").performClick()
        // Bağlandı appears only after the first sensor sample arrives.
        waitFor("Durum: Bağlandı")
        rule.onNodeWithText("Kayit Baslat").performClick()
        // Running 1.5 s of main-looper time gives the recording its three half-second ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        rule.onNodeWithText("Kayit Durdur").performClick()
        // Kaydet must be enabled once points exist, which the save tests rely on.
        rule.onNodeWithText("Kaydet").assertIsEnabled()
        return id
    }

    private companion object {
        const val EMAIL = "elif.demir@klinik.example"
        const val PASSWORD = "Klinik2026"
    }
}
