/*
 * Runs MdmPollService under Robolectric against a MockWebServer whose dispatcher answers by path.
 * Before each test the device is made owner, enrolled and pointed at the server. The tests read
 * requests in arrival order, checking the heartbeat body, the ack for each command and the
 * policies the commands leave behind. They also cover a failed heartbeat followed by a forced
 * poll. Polls run on the service's own thread, so results are waited for with takeRequest timeouts
 * and awaitTrue.
 */
package com.mirito.mdmagent

import android.content.Intent
import android.os.UserManager
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MdmPollServiceTest {
    private val server = MockWebServer()

    /** Commands that the next heartbeat answer carries; null answers 500. */
    @Volatile
    private var commands: JSONArray? = JSONArray()

    /**
     * Kept between calls so that a second start reaches the same service instance, which the
     * forced-poll test needs.
     */
    private var service: ServiceController<MdmPollService>? = null

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Heartbeats get the current commands, or a 500 when commands is null, and /app.apk
            // serves 64 bytes as the APK. Every other path, such as enroll and ack, gets an empty
            // object.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/v1/mdm/agent/heartbeat" -> commands?.let { MockResponse().setBody(JSONObject().put("commands", it).toString()) }
                    ?: MockResponse().setResponseCode(500).setBody("down")
                "/app.apk" -> MockResponse().setBody(Buffer().write(ByteArray(64) { it.toByte() }))
                else -> MockResponse().setBody("{}")
            }
        }
        makeDeviceOwner()
        MdmPrefs.setApiBase(app, server.url("/").toString())
        MdmPrefs.setEnrollmentToken(app, "tok")
        MdmPrefs.setEnrolled(app, true)
    }

    @After
    fun tearDown() {
        service?.destroy()
        server.shutdown()
    }

    private fun start(intent: Intent = Intent(app, MdmPollService::class.java)) {
        // create() runs only on the first start; every call then delivers onStartCommand with the
        // given intent.
        service = (service ?: Robolectric.buildService(MdmPollService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
    }

    private fun nextRequest() = server.takeRequest(10, TimeUnit.SECONDS)!!

    private fun body(request: RecordedRequest) = JSONObject(request.body.readUtf8())

    private fun command(id: String, type: String, payload: JSONObject = JSONObject()) =
        JSONObject().put("id", id).put("type", type).put("payload", payload)

    @Test
    fun notEnrolledSendsNothingButRunsInTheForeground() {
        MdmPrefs.setEnrolled(app, false)
        start()

        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        // One second with no request shows that poll returned early, while the notification shows
        // onCreate still ran.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun heartbeatRunsEachCommandOnceAndAcksEveryOne() {
        // Debugging starts disallowed, so the first c1 can be seen to lift the restriction.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
        commands = JSONArray()
            .put(command("c1", "set_developer_mode", JSONObject().put("allowed", true)))
            .put(command("c2", "set_account_lockdown", JSONObject().put("enabled", true)))
            .put(command("c3", "install_apk", JSONObject().put("url", server.url("/app.apk")).put("package_name", "com.example.app")))
            .put(command("c4", "reset_password", JSONObject().put("password", "2468")))
            .put(command("c5", "self_destruct"))
            // Same id again, as after a lost ack: acked, not run (it would lock debugging again).
            .put(command("c1", "set_developer_mode", JSONObject().put("allowed", false)))
        start()

        val heartbeat = body(nextRequest())
        assertEquals("tok", heartbeat.getString("enrollment_token"))
        assertTrue(heartbeat.getBoolean("is_device_owner"))
        val state = heartbeat.getJSONObject("heartbeat")
        // Only the presence of these keys is checked, since their values depend on MdmPrefs
        // defaults.
        for (key in listOf("protection_applied", "admin_disabled", "developer_mode_allowed", "play_store_installs_allowed", "account_lockdown", "frp_armed")) {
            assertTrue(key, state.has(key))
        }
        // No Google account is added in this test, so the count is 0.
        assertEquals(0, state.getInt("google_account_count"))

        val acks = mutableListOf<JSONObject>()
        // Other requests, such as the APK download, arrive in between and are skipped. Six acks
        // are expected for six commands, the repeated c1 included.
        while (acks.size < 6) {
            val request = nextRequest()
            if (request.path == "/v1/mdm/agent/commands/ack") acks.add(body(request))
        }
        assertEquals(listOf("c1", "c2", "c3", "c4", "c5", "c1"), acks.map { it.getString("command_id") })
        // Only c5 fails, because the unknown type throws in runCommand. The repeated c1 is acked
        // with true because a skipped command keeps ok's initial value.
        assertEquals(listOf(true, true, true, true, false, true), acks.map { it.getBoolean("ok") })
        assertEquals("unknown command: self_destruct", acks[4].getString("error_message"))
        awaitTrue("poll_ok") { MdmPrefs.getLastStatus(app) == "poll_ok" }

        // The restriction stays lifted because the second c1, which would have disallowed
        // debugging, was not run.
        assertFalse(hasRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES))
        assertTrue(dpm.accountTypesWithManagementDisabled!!.contains("com.google"))
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals("com.example.app", session.appPackageName)
        // Reports to the receiver that commit named.
        shadowOf(app.packageManager.packageInstaller).setSessionSucceeds(session.sessionId)
        assertEquals("${app.packageName}.PACKAGE_STATUS", shadowOf(app).broadcastIntents.last().action)
        // The uninstall block and the install restriction come from protectInstalledPackage and
        // reapplyInstallLock on the install_apk path.
        assertTrue(dpm.isUninstallBlocked(admin, "com.example.app"))
        assertTrue(hasRestriction(UserManager.DISALLOW_INSTALL_APPS))
        // The password reached the platform because the poll, as device owner, first created the
        // reset token.
        assertEquals("2468", shadowOf(dpm).lastSetPassword)
    }

    @Test
    fun failedPollIsRecordedAndAForcedPollFollowsTheBroadcast() {
        // Heartbeats answer 500 until commands is set again.
        commands = null
        start()
        assertEquals("/v1/mdm/agent/heartbeat", nextRequest().path)
        // The expected prefix is the error message MdmApiClient throws for a 500 answer, stored by
        // poll's outer catch.
        awaitTrue("poll_err") { MdmPrefs.getLastStatus(app).startsWith("poll_err: HTTP 500") }

        commands = JSONArray()
        // The broadcast leads to a service start whose intent carries force=true; the test takes
        // that intent and delivers it itself.
        app.sendBroadcast(Intent("com.mirito.mdmagent.FORCE_POLL").setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        val forced = shadowOf(app).nextStartedService
        assertTrue(forced.getBooleanExtra("force", false))
        // Same controller, so polling is already true and the force extra queues one extra poll on
        // the scheduler thread.
        start(forced)
        assertEquals("/v1/mdm/agent/heartbeat", nextRequest().path)
        awaitTrue("poll_ok") { MdmPrefs.getLastStatus(app) == "poll_ok" }
    }
}
