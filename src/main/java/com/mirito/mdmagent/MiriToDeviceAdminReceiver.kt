package com.mirito.mdmagent

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** The admin component that every DevicePolicyManager call names. */
class MiriToDeviceAdminReceiver : DeviceAdminReceiver() {
    /** Recorded so the screen and heartbeats show it; enrolling clears the flag again. */
    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        MdmPrefs.setAdminDisabled(context, true)
    }
}
