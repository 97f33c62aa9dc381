/*
 * Shared helpers for the Robolectric tests: getters for the application, the admin component and
 * DevicePolicyManager, plus device-owner setup through the shadow, a user-restriction check and a
 * wait loop that keeps the main looper running.
 */
package com.mirito.mdmagent

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.UserManager
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each access reads the value anew, so it always refers to the running test's application.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

val admin: ComponentName get() = ComponentName(app, MiriToDeviceAdminReceiver::class.java)

val dpm: DevicePolicyManager get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

fun makeDeviceOwner() {
    shadowOf(dpm).setDeviceOwner(admin)
}

fun hasRestriction(key: String): Boolean =
    (app.getSystemService(Context.USER_SERVICE) as UserManager).hasUserRestriction(key)

/** Runs the main looper until the agent's background work makes [done] true. */
fun awaitTrue(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Gives up after ten seconds. Between checks it sleeps 20 ms and idles the main looper, so
        // posted work such as runOnUiThread blocks gets to run.
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
