/*
 * Runs as a foreground service that, once the device is enrolled, sends a state heartbeat every
 * POLL_INTERVAL_SECONDS and carries out the commands returned in the answer. The first
 * onStartCommand starts the schedule, and a later start that carries force=true adds one extra
 * poll. All polls share one scheduler thread. Each poll may first create the reset-password token,
 * then builds the heartbeat from MdmPrefs and FrpAccountHelper. It runs each new command through
 * runCommand and acks every command, using MdmPrefs to remember which ids have already run.
 */
package com.mirito.mdmagent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Foreground service that keeps an enrolled device talking to the backend: a heartbeat on a fixed
 * interval, then the commands that came back with it, each acked once.
 */
class MdmPollService : Service() {
    companion object {
        private const val TAG = "MiriToMDM"
        private const val CHANNEL_ID = "mdm_poll"
        private const val NOTIFICATION_ID = 1
        const val POLL_INTERVAL_SECONDS = 60L
    }

    /** One thread, so a forced poll never runs beside a scheduled one. */
    private val bg = Executors.newSingleThreadScheduledExecutor()
    /**
     * Touched only in onStartCommand on the main thread. It becomes true once the repeating poll
     * is scheduled, so later starts never add a second schedule.
     */
    private var polling = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Device management active")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        // Must follow promptly after the service is started with startForegroundService, which the
        // callers use; the ongoing notification stays while the service runs.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!polling) {
            polling = true
            // The initial delay of 0 makes the first poll run at once. With a fixed delay, each
            // later poll starts 60 seconds after the previous one ends, however long that one
            // took.
            bg.scheduleWithFixedDelay({ poll() }, 0, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS)
        } else if (intent?.getBooleanExtra("force", false) == true) {
            bg.execute { poll() }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The new
        // instance starts with polling false, so the schedule is set up again.
        return START_STICKY
    }

    override fun onDestroy() {
        bg.shutdownNow()
        super.onDestroy()
    }

    /** Never throws: the scheduler stops repeating a task that does. */
    private fun poll() {
        val ctx = applicationContext
        // When not enrolled, nothing is sent; the schedule keeps calling this every interval until
        // the flag is set.
        if (!MdmPrefs.isEnrolled(ctx)) return
        try {
            val dpm = dpm()
            val isOwner = dpm.isDeviceOwnerApp(packageName)
            if (isOwner && MdmPrefs.getResetPasswordToken(ctx) == null) {
                // The token must be set before any password exists, so it is made on first poll.
                val token = ByteArray(32).also { SecureRandom().nextBytes(it) }
                // The token is saved only when the platform accepts it, so a refused token is
                // tried again on the next poll.
                if (dpm.setResetPasswordToken(admin(), token)) MdmPrefs.setResetPasswordToken(ctx, token)
            }
            val frp = FrpAccountHelper.status(ctx)
            val heartbeat = JSONObject()
                .put("protection_applied", MdmPrefs.isProtectionApplied(ctx))
                .put("admin_disabled", MdmPrefs.isAdminDisabled(ctx))
                .put("developer_mode_allowed", MdmPrefs.isDeveloperModeAllowed(ctx))
                .put("play_store_installs_allowed", MdmPrefs.isPlayStoreInstallsAllowed(ctx))
                .put("account_lockdown", frp.accountLockdown)
                .put("frp_armed", frp.frpArmed)
                .put("google_account_count", frp.googleAccountCount)
            val token = MdmPrefs.getEnrollmentToken(ctx)
            val installId = MdmPrefs.getDeviceInstallId(ctx)
            val client = MdmApiClient(MdmPrefs.getApiBase(ctx))
            // A failed heartbeat throws into the outer catch, so no command runs and the error
            // becomes the last status.
            val response = client.heartbeat(token, installId, isOwner, heartbeat, Build.MODEL, Build.VERSION.RELEASE)
            val commands = client.commandsFromHeartbeat(response)
            for (i in 0 until commands.length()) {
                val cmd = commands.getJSONObject(i)
                val id = cmd.optString("id")
                val type = cmd.optString("type")
                var ok = true
                var error: String? = null
                // A command already run is only acked again: its earlier ack may have been lost.
                if (!MdmPrefs.wasCommandHandled(ctx, id)) {
                    try {
                        ok = runCommand(type, cmd.optJSONObject("payload") ?: JSONObject())
                        if (!ok) error = "$type failed"
                    } catch (e: Exception) {
                        Log.e(TAG, "command $type failed", e)
                        ok = false
                        error = e.message ?: e.toString()
                    }
                    // Marked even when the command failed, so a failing command is reported once
                    // and never retried. Marking before the ack means a lost ack leads to a
                    // re-ack, not a rerun.
                    MdmPrefs.markCommandHandled(ctx, id)
                }
                // A re-acked command keeps ok = true and error = null from above. An ack that
                // throws ends this poll: the remaining commands are neither run nor acked until a
                // later heartbeat returns them.
                client.ack(token, installId, id, ok, errorMessage = error)
            }
            MdmPrefs.setLastStatus(ctx, "poll_ok")
        } catch (e: Exception) {
            Log.e(TAG, "poll failed", e)
            MdmPrefs.setLastStatus(ctx, "poll_err: ${e.message}")
        }
    }

    /**
     * Returns the command's success. A missing payload key makes getBoolean or getString throw,
     * and poll turns that into a failed ack carrying the exception message, just as it does for an
     * unknown type.
     */
    private fun runCommand(type: String, payload: JSONObject): Boolean = when (type) {
        "set_developer_mode" -> DeviceProtection.setDeveloperModeAllowed(this, payload.getBoolean("allowed"))
        "set_account_lockdown" -> DeviceProtection.setAccountLockdownEnabled(this, payload.getBoolean("enabled"))
        "set_play_store_installs" -> DeviceProtection.setPlayStoreInstallsAllowed(this, payload.getBoolean("allowed"))
        "install_apk" -> try {
            // The install runs only if the temporary allowance succeeded. The finally block
            // reapplies the install lock whether the allowance, the download or the commit failed.
            DeviceProtection.allowAdminPackageInstall(this) &&
                installApk(payload.getString("url"), payload.getString("package_name"))
        } finally {
            DeviceProtection.reapplyInstallLock(this)
        }
        "uninstall_package" -> {
            val pkg = payload.getString("package_name")
            // Because of &&, the try block and its finally run only when the uninstall allowance
            // returns true. In that case full protection is reapplied after the request, whatever
            // its outcome.
            DeviceProtection.allowAdminPackageUninstall(this) && try {
                dpm().setUninstallBlocked(admin(), pkg, false)
                packageManager.packageInstaller.uninstall(pkg, statusReceiver())
                // True means only that the uninstall was requested; its result arrives later at
                // statusReceiver.
                true
            } finally {
                DeviceProtection.apply(this)
            }
        }
        "release_protection" -> DeviceProtection.releaseForAdminUninstall(this)
        "reset_password" -> {
            val token = MdmPrefs.getResetPasswordToken(this) ?: throw IllegalStateException("no reset password token")
            // Returns what the platform reports. A missing token throws above and becomes a failed
            // ack with "no reset password token".
            dpm().resetPasswordWithToken(admin(), payload.getString("password"), token, 0)
        }
        else -> throw IllegalArgumentException("unknown command: $type")
    }

    /**
     * Streams the APK at url into a full-install session for packageName and commits it. Returning
     * true means only that the commit was requested, since PackageInstaller reports the outcome to
     * statusReceiver later. Any I/O or session error propagates to poll's per-command catch.
     */
    private fun installApk(url: String, packageName: String): Boolean {
        val installer = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageName)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            URL(url).openStream().use { input ->
                session.openWrite("$packageName.apk", 0, -1).use { out ->
                    input.copyTo(out)
                    // Flushes the written bytes to storage before the stream closes and the
                    // session commits.
                    session.fsync(out)
                }
            }
            session.commit(statusReceiver())
        }
        // Runs as soon as the commit is requested, not when the install is reported finished.
        DeviceProtection.protectInstalledPackage(this, packageName)
        return true
    }

    /** PackageInstaller reports to a broadcast of the app's own; nothing more is done with it. */
    private fun statusReceiver(): IntentSender {
        val intent = Intent("$packageName.PACKAGE_STATUS").setPackage(packageName)
        // Request code 0 with the same intent yields the same PendingIntent on every call.
        // FLAG_MUTABLE lets the installer add its status extras.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE).intentSender
    }

    private fun dpm() = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun admin() = ComponentName(this, MiriToDeviceAdminReceiver::class.java)
}
