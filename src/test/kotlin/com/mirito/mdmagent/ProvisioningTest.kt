/*
 * Checks the provisioning path. AdminPolicyComplianceActivity is launched the way Android launches
 * it after device-owner setup, with the enrollment token and API base in the admin extras bundle.
 * The first two tests follow a successful and a refused enroll through to the poll service start.
 * The third shows that DeviceProtection.apply does nothing when the app is not device owner.
 */
package com.mirito.mdmagent

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.PersistableBundle
import android.os.UserManager
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /** Android's ADMIN_POLICY_COMPLIANCE launch, with the extras from the provisioning QR code. */
    private fun provision(): Activity {
        // Device owner must be set before the activity starts, since the enroll request reports it
        // and protection needs it.
        makeDeviceOwner()
        val extras = PersistableBundle().apply {
            putString("enrollment_token", "qr-token")
            putString("api_base", server.url("/").toString())
        }
        val intent = Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)
        return Robolectric.buildActivity(AdminPolicyComplianceActivity::class.java, intent).setup().get()
    }

    private fun awaitPollServiceStart() {
        // Enrollment runs in the background, so the service start is awaited by idling the main
        // looper. The start is then taken from the queue and checked to be the poll service.
        awaitTrue("poll service start") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(
            MdmPollService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className,
        )
    }

    @Test
    fun provisioningEnrollsProtectsAndStartsTheAgent() {
        server.enqueue(MockResponse().setBody("{}"))
        val activity = provision()

        // The result code is already set when setup returns.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/v1/mdm/agent/enroll", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("qr-token", body.getString("enrollment_token"))
        assertEquals(MdmPrefs.getDeviceInstallId(app), body.getString("device_install_id"))
        assertEquals(MdmApiClient.AGENT_VERSION, body.getString("agent_version"))
        assertTrue(body.getBoolean("is_device_owner"))

        awaitPollServiceStart()
        assertTrue(MdmPrefs.isEnrolled(app))
        assertEquals("qr_enrolled", MdmPrefs.getLastStatus(app))
        assertEquals("qr-token", MdmPrefs.getEnrollmentToken(app))
        // The saved API base drops the trailing slash that MockWebServer's root URL carries.
        assertEquals(server.url("/").toString().trimEnd('/'), MdmPrefs.getApiBase(app))
        assertTrue(MdmPrefs.isProtectionApplied(app))
        // The factory-reset restriction and the agent's own uninstall block are both in place
        // after provisioning.
        assertTrue(hasRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // After starting the main screen, the compliance activity finishes itself.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedEnrollIsRecordedAndTheAgentStillStarts() {
        // A 403 answer makes enroll throw, as the stored last-status prefix shows.
        server.enqueue(MockResponse().setResponseCode(403).setBody("{\"error\":\"bad token\"}"))
        provision()

        awaitPollServiceStart()
        assertFalse(MdmPrefs.isEnrolled(app))
        // The failure leaves enrolled false, yet the service still starts; its polls return early
        // until enrollment succeeds.
        assertTrue(MdmPrefs.getLastStatus(app), MdmPrefs.getLastStatus(app).startsWith("qr_enroll_err: HTTP 403"))
    }

    @Test
    fun protectionNeedsDeviceOwner() {
        // makeDeviceOwner is not called here, so apply reports false and leaves both the
        // restriction and the applied flag unset.
        assertFalse(DeviceProtection.apply(app))
        assertFalse(hasRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertFalse(MdmPrefs.isProtectionApplied(app))
    }
}
