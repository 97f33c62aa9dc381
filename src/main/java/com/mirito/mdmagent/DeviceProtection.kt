/*
 * Enforces device-owner restrictions through DevicePolicyManager, with every public entry point
 * first checking that this app is device owner and returning early if not. apply builds the base
 * restriction list, then runs the three pref-driven policies (developer mode, account lockdown,
 * Play Store installs), which read their toggles from MdmPrefs. The set* methods store a toggle
 * and then re-run its policy. The allow* and release methods lift restrictions without changing
 * prefs, so reapplyInstallLock or apply is needed afterwards to restore the stored state.
 */
package com.mirito.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.util.Log

/**
 * Android Enterprise device lock applied as device owner.
 *
 * Two toggles stored in prefs:
 * - [MdmPrefs.isDeveloperModeAllowed] — developer mode / ADB.
 * - [MdmPrefs.isAccountLockdownEnabled] — account modification and Google account management lockdown.
 */
object DeviceProtection {

    private const val TAG = "MiriToMDM"
    /**
     * Uninstall of this package is blocked in apply and unblocked in releaseForAdminUninstall, and
     * failures in both places are ignored.
     */
    const val COURIER_PACKAGE = "com.ideliverdriver.app"

    /** User restrictions that block app installs. */
    private fun installLockKeys(): List<String> = buildList {
        // Shared by lockdownKeys, applyPlayStoreInstallPolicy and allowAdminPackageInstall, so the
        // same keys are added and cleared everywhere.
        add(UserManager.DISALLOW_INSTALL_APPS)
        add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
        // This key only exists from API 29, so it is added only on those releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
        }
    }

    /** Base lockdown — always on for enrolled devices (not dev/account toggles). */
    private fun lockdownKeys(): List<String> = buildList {
        // Entry count depends on API level: 11 on API 28, 12 on API 29 to 32, and 13 on API 33 and
        // above (8 fixed keys, the install keys, then airplane mode and Wi-Fi state). The log in
        // apply reports this count.
        add(UserManager.DISALLOW_APPS_CONTROL)
        add(UserManager.DISALLOW_UNINSTALL_APPS)
        add(UserManager.DISALLOW_FACTORY_RESET)
        add(UserManager.DISALLOW_SAFE_BOOT)
        add(UserManager.DISALLOW_NETWORK_RESET)
        add(UserManager.DISALLOW_ADD_USER)
        add(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS)
        add(UserManager.DISALLOW_CONFIG_TETHERING)
        // The install keys are added here whatever the Play Store toggle says.
        // applyPlayStoreInstallPolicy, which runs later in apply, is what may clear them again.
        addAll(installLockKeys())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            add(UserManager.DISALLOW_AIRPLANE_MODE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(UserManager.DISALLOW_CHANGE_WIFI_STATE)
        }
    }

    /**
     * Returns false if this app is not device owner or if an exception reaches the outer catch. In
     * both cases the protection-applied flag is not set.
     */
    fun apply(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MiriToDeviceAdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w(TAG, "apply protection skipped — not device owner")
            return false
        }

        return try {
            // Unlike the calls around it, this call has no inner catch, so a failure here skips
            // every later step and apply returns false.
            dpm.setUninstallBlocked(admin, context.packageName, true)
            try {
                dpm.setUninstallBlocked(admin, COURIER_PACKAGE, true)
            } catch (_: Exception) { }
            // addRestriction catches and logs its own errors, so a key the device rejects does not
            // stop the remaining keys.
            for (key in lockdownKeys()) {
                addRestriction(dpm, admin, key)
            }
            try {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
            } catch (e: Exception) {
                Log.w(TAG, "DISALLOW_FACTORY_RESET: ${e.message}")
            }
            try {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
            } catch (_: Exception) { }

            // These run after the base list so the stored toggles have the final say, for example
            // clearing install keys that were just added. Their Boolean results are ignored.
            applyDeveloperModePolicy(context, dpm, admin)
            applyAccountLockdownPolicy(context, dpm, admin)
            applyPlayStoreInstallPolicy(context, dpm, admin)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    // Auto-grant means runtime permission requests are granted without prompting
                    // the user.
                    dpm.setPermissionPolicy(admin, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT)
                } catch (_: Exception) { }
            }

            // Reached only when every step without its own catch has succeeded.
            MdmPrefs.setProtectionApplied(context, true)
            // The FRP status is read only to build the log line below.
            val frp = FrpAccountHelper.status(context)
            Log.i(
                TAG,
                "device protection applied (${lockdownKeys().size} restrictions; " +
                    "factory reset + uninstall blocked; developer_mode_allowed=${MdmPrefs.isDeveloperModeAllowed(context)}; " +
                    "account_lockdown=${frp.accountLockdown}; frp_armed=${frp.frpArmed}; google_accounts=${frp.googleAccountCount})",
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "apply protection failed", e)
            false
        }
    }

    /**
     * Stores the account lockdown toggle and applies it.
     */
    fun setAccountLockdownEnabled(context: Context, enabled: Boolean): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MiriToDeviceAdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        // The pref is saved only after the device-owner check passes. A non-owner call therefore
        // leaves the stored toggle unchanged.
        MdmPrefs.setAccountLockdownEnabled(context, enabled)
        return applyAccountLockdownPolicy(context, dpm, admin)
    }

    /**
     * The default arguments let callers pass only a context. apply passes its own instances
     * instead.
     */
    fun applyAccountLockdownPolicy(
        context: Context,
        dpm: DevicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager,
        admin: ComponentName = ComponentName(context, MiriToDeviceAdminReceiver::class.java),
    ): Boolean {
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        // The stored pref, not an argument, decides the branch, so calling this repeatedly
        // re-applies the same state.
        val locked = MdmPrefs.isAccountLockdownEnabled(context)
        return try {
            if (locked) {
                addRestriction(dpm, admin, UserManager.DISALLOW_MODIFY_ACCOUNTS)
                try {
                    // "com.google" is the Google account type. Disabling management for it stops
                    // the user from adding or removing Google accounts.
                    dpm.setAccountManagementDisabled(admin, "com.google", true)
                } catch (e: Exception) {
                    Log.w(TAG, "setAccountManagementDisabled(google,true): ${e.message}")
                }
                Log.i(TAG, "account lockdown ON (FRP armed=${FrpAccountHelper.status(context).frpArmed})")
            } else {
                clearRestriction(dpm, admin, UserManager.DISALLOW_MODIFY_ACCOUNTS)
                try {
                    dpm.setAccountManagementDisabled(admin, "com.google", false)
                } catch (e: Exception) {
                    Log.w(TAG, "setAccountManagementDisabled(google,false): ${e.message}")
                }
                Log.i(TAG, "account lockdown OFF — IT may add company Google account for FRP")
            }
            // Returns true even if the account-management calls failed, because they are caught
            // and logged inside each branch.
            true
        } catch (e: Exception) {
            Log.e(TAG, "applyAccountLockdownPolicy failed", e)
            false
        }
    }

    /**
     * Stores the developer-mode / ADB toggle and applies it.
     */
    fun setDeveloperModeAllowed(context: Context, allowed: Boolean): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MiriToDeviceAdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        // The result reflects only the policy application; the pref is already written at this
        // point.
        MdmPrefs.setDeveloperModeAllowed(context, allowed)
        return applyDeveloperModePolicy(context, dpm, admin)
    }

    /** Re-apply developer-mode policy from stored pref (no reset). */
    fun applyDeveloperModePolicy(
        context: Context,
        dpm: DevicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager,
        admin: ComponentName = ComponentName(context, MiriToDeviceAdminReceiver::class.java),
    ): Boolean {
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        // When true, only the restriction is cleared. ADB and developer options are not switched
        // back on, so the user must enable them again.
        val allowDev = MdmPrefs.isDeveloperModeAllowed(context)
        return try {
            if (allowDev) {
                clearRestriction(dpm, admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
                Log.i(TAG, "developer mode ALLOWED (restriction cleared)")
            } else {
                addRestriction(dpm, admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
                try {
                    // Setting this global to "0" turns off ADB if it is already running. The
                    // restriction above only stops it being turned on.
                    dpm.setGlobalSetting(admin, Settings.Global.ADB_ENABLED, "0")
                } catch (e: Exception) {
                    Log.w(TAG, "ADB_ENABLED=0: ${e.message}")
                }
                try {
                    dpm.setGlobalSetting(admin, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "0")
                } catch (e: Exception) {
                    Log.w(TAG, "DEVELOPMENT_SETTINGS_ENABLED=0: ${e.message}")
                }
                Log.i(TAG, "developer mode LOCKED (ADB + developer options blocked)")
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "applyDeveloperModePolicy failed", e)
            false
        }
    }

    /**
     * Stores the Play Store / user install toggle and applies it.
     */
    fun setPlayStoreInstallsAllowed(context: Context, allowed: Boolean): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MiriToDeviceAdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        MdmPrefs.setPlayStoreInstallsAllowed(context, allowed)
        return applyPlayStoreInstallPolicy(context, dpm, admin)
    }

    /** Re-apply install lock from stored pref (no reset). */
    fun applyPlayStoreInstallPolicy(
        context: Context,
        dpm: DevicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager,
        admin: ComponentName = ComponentName(context, MiriToDeviceAdminReceiver::class.java),
    ): Boolean {
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        // When this pref is true, the install keys are cleared; when false, they are added.
        val allowStore = MdmPrefs.isPlayStoreInstallsAllowed(context)
        return try {
            if (allowStore) {
                for (key in installLockKeys()) {
                    clearRestriction(dpm, admin, key)
                }
                try {
                    // Re-enables the Play Store package for the user, with flags 0. A failure is
                    // logged and does not change the return value.
                    context.packageManager.setApplicationEnabledSetting(
                        "com.android.vending",
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        0,
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "enable Play Store: ${e.message}")
                }
                Log.i(TAG, "Play Store / user installs ALLOWED (admin IT window)")
            } else {
                for (key in installLockKeys()) {
                    addRestriction(dpm, admin, key)
                }
                Log.i(TAG, "Play Store / user installs BLOCKED (default fleet policy)")
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "applyPlayStoreInstallPolicy failed", e)
            false
        }
    }

    /** Lift install locks for an admin package install. */
    fun allowAdminPackageInstall(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MiriToDeviceAdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        // Prefs are left untouched, so reapplyInstallLock afterwards restores the stored install
        // policy.
        return try {
            for (key in installLockKeys()) {
                clearRestriction(dpm, admin, key)
            }
            Log.i(TAG, "install locks lifted for admin install_apk")
            true
        } catch (e: Exception) {
            Log.e(TAG, "allowAdminPackageInstall failed", e)
            false
        }
    }

    /** Lift uninstall locks for an admin package uninstall. */
    fun allowAdminPackageUninstall(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MiriToDeviceAdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        return try {
            // Only the two user restrictions are cleared. Per-package uninstall blocks set through
            // setUninstallBlocked stay in place.
            clearRestriction(dpm, admin, UserManager.DISALLOW_UNINSTALL_APPS)
            clearRestriction(dpm, admin, UserManager.DISALLOW_APPS_CONTROL)
            Log.i(TAG, "uninstall locks lifted for admin uninstall_package")
            true
        } catch (e: Exception) {
            Log.e(TAG, "allowAdminPackageUninstall failed", e)
            false
        }
    }

    /** Re-applies the stored install policy. */
    fun reapplyInstallLock(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MiriToDeviceAdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        // This is the same as calling applyPlayStoreInstallPolicy, with an extra device-owner
        // check first.
        return applyPlayStoreInstallPolicy(context, dpm, admin)
    }

    /** Protect an installed app from user uninstall. */
    fun protectInstalledPackage(context: Context, packageName: String?) {
        // A null or blank name returns silently. The method reports no result, and failures are
        // only logged.
        if (packageName.isNullOrBlank()) return
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MiriToDeviceAdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        try {
            dpm.setUninstallBlocked(admin, packageName, true)
            Log.i(TAG, "uninstall blocked for $packageName")
        } catch (e: Exception) {
            Log.w(TAG, "protectInstalledPackage $packageName: ${e.message}")
        }
    }

    /** Clear restrictions so admin uninstall can proceed. */
    fun releaseForAdminUninstall(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MiriToDeviceAdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        return try {
            // Clears the base list plus the two keys that the toggles control, but leaves the
            // toggles in MdmPrefs as they are, so a later apply restores the stored choices.
            for (key in lockdownKeys()) {
                clearRestriction(dpm, admin, key)
            }
            clearRestriction(dpm, admin, UserManager.DISALLOW_MODIFY_ACCOUNTS)
            clearRestriction(dpm, admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
            try {
                dpm.setAccountManagementDisabled(admin, "com.google", false)
            } catch (_: Exception) { }
            // This call has no inner catch: if it fails, the outer catch returns false and the
            // protection-applied flag stays true.
            dpm.setUninstallBlocked(admin, context.packageName, false)
            try {
                dpm.setUninstallBlocked(admin, COURIER_PACKAGE, false)
            } catch (_: Exception) { }
            MdmPrefs.setProtectionApplied(context, false)
            Log.i(TAG, "protection released for admin uninstall")
            true
        } catch (e: Exception) {
            Log.e(TAG, "release protection failed", e)
            false
        }
    }

    /**
     * Failures are logged per key; clearRestriction below ignores them silently.
     */
    private fun addRestriction(dpm: DevicePolicyManager, admin: ComponentName, key: String) {
        try {
            dpm.addUserRestriction(admin, key)
        } catch (e: Exception) {
            Log.w(TAG, "restriction not applied: $key — ${e.message}")
        }
    }

    private fun clearRestriction(dpm: DevicePolicyManager, admin: ComponentName, key: String) {
        try {
            dpm.clearUserRestriction(admin, key)
        } catch (_: Exception) { }
    }
}
