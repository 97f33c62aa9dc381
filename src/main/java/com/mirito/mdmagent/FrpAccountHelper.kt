package com.mirito.mdmagent

import android.accounts.AccountManager
import android.content.Context
import android.util.Log

/** Account lockdown and factory reset protection state, as reported in logs and heartbeats. */
object FrpAccountHelper {
    private const val TAG = "MiriToMDM"

    data class Status(
        val accountLockdown: Boolean,
        /** Factory reset protection binds to a Google account on the device. */
        val frpArmed: Boolean,
        val googleAccountCount: Int,
    )

    fun status(context: Context): Status {
        val googleAccounts = try {
            AccountManager.get(context).getAccountsByType("com.google").size
        } catch (e: Exception) {
            Log.w(TAG, "google accounts: ${e.message}")
            0
        }
        return Status(MdmPrefs.isAccountLockdownEnabled(context), googleAccounts > 0, googleAccounts)
    }
}
