/*
 * Starts MdmPollService in the foreground with the "force" extra set to true for any broadcast it
 * receives, without reading the intent.
 */
package com.mirito.mdmagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Trigger an immediate forced MDM poll. */
class ForcePollReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val serviceIntent = Intent(context, MdmPollService::class.java).apply {
            putExtra("force", true)
        }
        context.startForegroundService(serviceIntent)
    }
}
