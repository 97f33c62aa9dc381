/*
 * Lets a user type the backend address, enrollment token and pairing code, saves them to MdmPrefs
 * and enrolls the device on a single background thread. It then shows the enrollment and
 * protection state, read back from MdmPrefs and DevicePolicyManager. onCreate fills the fields
 * from saved values and wires the three buttons. The status lines are refreshed in onResume and at
 * the end of each enroll attempt. An enroll attempt reports its outcome only through MdmPrefs
 * flags and the last-status string, which refreshStatus then displays.
 */
package com.mirito.mdmagent

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.mirito.mdmagent.databinding.ActivityMainBinding
import java.util.concurrent.Executors

/**
 * Main screen: the enrollment fields, the agent's state and the manual steps (enroll, device
 * admin, polling).
 */
class MainActivity : Activity() {
    companion object {
        private const val TAG = "MiriToMDM"
    }

    private lateinit var binding: ActivityMainBinding

    /**
     * Runs enroll work off the main thread. After the shutdown in onDestroy, queued work still
     * finishes but no new work is accepted.
     */
    private val bg = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.apiBase.setText(MdmPrefs.getApiBase(this))
        binding.enrollmentToken.setText(MdmPrefs.getEnrollmentToken(this))
        binding.pairingCode.setText(MdmPrefs.getPairingCode(this))

        binding.enrollBtn.setOnClickListener { enroll() }
        binding.enableAdminBtn.setOnClickListener { enableAdmin() }
        binding.startPollBtn.setOnClickListener {
            startForegroundService(Intent(this, MdmPollService::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
    }

    override fun onDestroy() {
        bg.shutdown()
        super.onDestroy()
    }

    /** Same background step as provisioning, with the values typed on this screen. */
    private fun enroll() {
        MdmPrefs.setApiBase(this, binding.apiBase.text.toString())
        MdmPrefs.setEnrollmentToken(this, binding.enrollmentToken.text.toString())
        MdmPrefs.setPairingCode(this, binding.pairingCode.text.toString())
        // The token is read back from MdmPrefs rather than from the field, so whatever the setter
        // does to it is what gets checked and sent. The tests expect " screen-token " to go out as
        // "screen-token", and a token of only spaces to be refused here.
        val token = MdmPrefs.getEnrollmentToken(this)
        if (token.isBlank()) {
            Toast.makeText(this, "Enter the enrollment token first", Toast.LENGTH_LONG).show()
            return
        }

        // Stays disabled until the background task's runOnUiThread block re-enables it, on success
        // and failure alike, so one tap gives one enroll request.
        binding.enrollBtn.isEnabled = false
        // The application context is captured because the task may outlive this activity.
        val appCtx = applicationContext
        bg.execute {
            try {
                // Protection is applied before the enroll call, so it is in place even when the
                // request fails; the result of apply is not checked here.
                DeviceProtection.apply(appCtx)
                val dpm = appCtx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                MdmApiClient(MdmPrefs.getApiBase(appCtx)).enroll(
                    token,
                    MdmPrefs.getDeviceInstallId(appCtx),
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    dpm.isDeviceOwnerApp(appCtx.packageName),
                )
                // The enrolled flag is what lets MdmPollService.poll send heartbeats. Clearing
                // admin-disabled undoes the flag that the admin receiver sets in onDisabled.
                MdmPrefs.setEnrolled(appCtx, true)
                MdmPrefs.setAdminDisabled(appCtx, false)
                MdmPrefs.setLastStatus(appCtx, "enrolled")
                appCtx.startForegroundService(Intent(appCtx, MdmPollService::class.java))
            } catch (e: Exception) {
                Log.e(TAG, "enroll failed", e)
                MdmPrefs.setLastStatus(appCtx, "enroll_err: ${e.message}")
            }
            runOnUiThread {
                binding.enrollBtn.isEnabled = true
                refreshStatus()
            }
        }
    }

    private fun enableAdmin() {
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(this, MiriToDeviceAdminReceiver::class.java))
            .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description))
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "enable device admin", e)
        }
    }

    private fun refreshStatus() {
        val enrolled = MdmPrefs.isEnrolled(this)
        // Reflects the saved enrolled flag only, not anything asked of the backend.
        binding.statusBadge.text = if (enrolled) "Enrolled" else "Not enrolled"
        binding.statusBadge.setBackgroundColor(getColor(if (enrolled) R.color.mirito_success else R.color.mirito_danger))

        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        fun yesNo(v: Boolean) = if (v) "yes" else "no"
        binding.statusText.text = listOf(
            "Device owner: ${yesNo(dpm.isDeviceOwnerApp(packageName))}",
            "Protection applied: ${yesNo(MdmPrefs.isProtectionApplied(this))}",
            "Admin disabled: ${yesNo(MdmPrefs.isAdminDisabled(this))}",
            "Install ID: ${MdmPrefs.getDeviceInstallId(this)}",
            "Last status: ${MdmPrefs.getLastStatus(this)}",
        ).joinToString("\n")
    }
}
