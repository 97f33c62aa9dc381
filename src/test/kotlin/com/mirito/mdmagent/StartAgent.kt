package com.mirito.mdmagent

import android.app.Activity
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.PersistableBundle
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The agent's start, with Robolectric as its host (not a test; run by the README's start command):
 * Android's part of provisioning with the backend from -Dmdm.api and the token from -Dmdm.token,
 * then the main looper for -Dmdm.seconds while the service polls; prints the main screen's status.
 */
@RunWith(RobolectricTestRunner::class)
class StartAgent {
    @Test
    @Suppress("UNCHECKED_CAST")
    fun run() {
        ShadowLog.stream = System.out
        makeDeviceOwner()
        val extras = PersistableBundle().apply {
            putString("api_base", System.getProperty("mdm.api", "http://127.0.0.1:8080"))
            putString("enrollment_token", System.getProperty("mdm.token", ""))
        }
        Robolectric.buildActivity(
            AdminPolicyComplianceActivity::class.java,
            Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras),
        ).setup()

        // Android's part: start what the app asks for, and keep the main looper going.
        val activities = mutableListOf<ActivityController<Activity>>()
        val services = mutableMapOf<String, ServiceController<out Service>>()
        val end = System.currentTimeMillis() + 1000 * System.getProperty("mdm.seconds", "30").toLong()
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            shadowOf(app).nextStartedActivity?.let { intent ->
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                activities += Robolectric.buildActivity(cls, intent).setup()
            }
            shadowOf(app).nextStartedService?.let { intent ->
                val name = intent.component!!.className
                val service = services[name] ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                services[name] = service.withIntent(intent).startCommand(0, services.size)
            }
            Thread.sleep(100)
        }

        val main = activities.lastOrNull { it.get() is MainActivity }?.pause()?.resume()?.get() // refreshes the status
        if (main == null) {
            println("The main screen was not opened.")
        } else {
            println("Main screen: " + main.findViewById<TextView>(R.id.statusBadge)!!.text)
            println(main.findViewById<TextView>(R.id.statusText)!!.text)
        }
        services.values.forEach { it.destroy() }
    }
}
