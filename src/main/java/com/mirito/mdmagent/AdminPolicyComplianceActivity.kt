/*
 * Finishes the admin policy compliance step of provisioning: it reads the enrollment token and API
 * base from the admin extras, falls back to saved preferences, and stores any non-blank values.
 * The result is reported at once, while device protection, enrollment and the poll-service start
 * are queued on a one-thread executor so setup never waits on network work. A posted step then
 * opens MainActivity in a new task and closes this screen. Outcomes of the background work are
 * kept only as MdmPrefs status strings and in logs.
 */
package com.mirito.mdmagent

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * Admin policy compliance step of device provisioning.
 * Calls setResult(RESULT_OK) on the main thread and leaves enrollment and service start to a background executor.
 */
class AdminPolicyComplianceActivity : Activity() {
    companion object {
        private const val TAG = "MiriToMDM"
    }

    /**
     * A single worker runs the post-provision steps in order, off the main thread; it is shut down
     * right after its one task is queued.
     */
    private val bg = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Simple status view shown while setup finishes.
        val root = TextView(this).apply {
            text = "Setting up miriTo company phone…"
            textSize = 18f
            setPadding(48, 96, 48, 48)
        }
        setContentView(root)

        // Android hands the admin extras over as a PersistableBundle, which getBundleExtra can't read.
        @Suppress("DEPRECATION")
        val extras: PersistableBundle? =
            intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        // A missing bundle or key falls back to the stored token; isNotBlank is called on the
        // result below without a null check, so both sources must yield a String.
        val tokenFromQr = extras?.getString("enrollment_token")
            ?: MdmPrefs.getEnrollmentToken(this)
        val apiBase = extras?.getString("api_base")
            ?: MdmPrefs.getApiBase(this)

        if (tokenFromQr.isNotBlank()) {
            MdmPrefs.setEnrollmentToken(this, tokenFromQr)
        }
        if (apiBase.isNotBlank()) {
            MdmPrefs.setApiBase(this, apiBase)
        }

        // The result is set before any background work, so provisioning is never held up by
        // enrollment or network failures.
        setResult(RESULT_OK)

        val appCtx = applicationContext
        bg.execute {
            try {
                DeviceProtection.apply(appCtx)
                // Enrollment runs only when a token exists, but the poll service is started either
                // way, even after a failed enroll.
                if (tokenFromQr.isNotBlank()) {
                    val dpm = appCtx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val isOwner = dpm.isDeviceOwnerApp(appCtx.packageName)
                    try {
                        val client = MdmApiClient(apiBase)
                        client.enroll(
                            tokenFromQr,
                            MdmPrefs.getDeviceInstallId(appCtx),
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                            isOwner,
                        )
                        MdmPrefs.setEnrolled(appCtx, true)
                        MdmPrefs.setAdminDisabled(appCtx, false)
                        MdmPrefs.setLastStatus(appCtx, "qr_enrolled")
                        Log.i(TAG, "background enroll ok (deviceOwner=$isOwner)")
                    } catch (e: Exception) {
                        Log.e(TAG, "background enroll failed — open app and Enroll", e)
                        MdmPrefs.setLastStatus(appCtx, "qr_enroll_err: ${e.message}")
                    }
                }
                startPollService(appCtx)
            } catch (e: Exception) {
                Log.e(TAG, "post-provision work failed", e)
                MdmPrefs.setLastStatus(appCtx, "qr_post_err: ${e.message}")
            }
        }
        // The queued task still runs; the worker thread then ends.
        bg.shutdown()

        // Posting delays the MainActivity launch until onCreate has returned; finish() still runs
        // if the launch throws.
        root.post {
            try {
                startActivity(
                    Intent(this, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    ),
                )
            } catch (e: Exception) {
                Log.w(TAG, "launch MainActivity", e)
            }
            finish()
        }
    }

    private fun startPollService(ctx: Context) {
        val svc = Intent(ctx, MdmPollService::class.java)
        try {
            // A failure to start the foreground service is only logged, never saved as a status.
            ctx.startForegroundService(svc)
        } catch (e: Exception) {
            Log.e(TAG, "startPollService", e)
        }
    }
}
