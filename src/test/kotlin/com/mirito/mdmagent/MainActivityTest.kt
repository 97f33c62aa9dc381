/*
 * Drives MainActivity through its real views under Robolectric, with a MockWebServer as the
 * backend, and checks what each button saves, sends and starts. JUnit makes a new test-class
 * instance per test, so each test gets a fresh activity and server. Enrolling runs on the
 * activity's background thread, so its effects are awaited rather than read at once.
 */
package com.mirito.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun tearDown() = server.shutdown()

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)

    private fun click(id: Int) = activity.findViewById<Button>(id)!!.performClick()

    private fun badge() = activity.findViewById<TextView>(R.id.statusBadge)!!.text.toString()

    @Test
    fun enrollSendsTheTypedValuesAndShowsTheDeviceEnrolled() {
        // The only answer queued; an empty object is enough for the enroll call to succeed.
        server.enqueue(MockResponse().setBody("{}"))
        assertEquals("Not enrolled", badge())
        type(R.id.apiBase, server.url("/").toString())
        type(R.id.enrollmentToken, " screen-token ")
        type(R.id.pairingCode, "ab12")
        click(R.id.enrollBtn)

        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/v1/mdm/agent/enroll", request.path)
        // The spaces typed around the token are gone by the time it is sent.
        assertEquals("screen-token", JSONObject(request.body.readUtf8()).getString("enrollment_token"))
        // The badge changes only after the background task posts back to the main thread, which
        // awaitTrue runs by idling the looper.
        awaitTrue("badge") { badge() == "Enrolled" }
        assertEquals("enrolled", MdmPrefs.getLastStatus(app))
        // The pairing code comes back from MdmPrefs upper-cased.
        assertEquals("AB12", MdmPrefs.getPairingCode(app))
        assertEquals(MdmPollService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun blankTokenIsRefusedWithoutARequest() {
        type(R.id.apiBase, server.url("/").toString())
        type(R.id.enrollmentToken, "  ")
        click(R.id.enrollBtn)
        // Runs the posted toast so its text can be read.
        ShadowLooper.idleMainLooper()

        assertEquals("Enter the enrollment token first", ShadowToast.getTextOfLatestToast())
        // No request at all shows that the blank check returns before any background work is
        // queued.
        assertEquals(0, server.requestCount)
        assertEquals("Not enrolled", badge())
    }

    @Test
    fun adminAndPollingButtonsStartWhatTheyName() {
        click(R.id.enableAdminBtn)
        // Robolectric records the add-device-admin intent instead of showing the system screen.
        val adminIntent = shadowOf(activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminIntent.action)
        @Suppress("DEPRECATION")
        assertEquals(admin, adminIntent.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        click(R.id.startPollBtn)
        assertEquals(MdmPollService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
