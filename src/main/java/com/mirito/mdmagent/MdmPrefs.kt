/*
 * Stores the agent's settings and state in one private SharedPreferences file, with a getter and
 * setter for each key. Getters return a default when their key is missing. Setters write with
 * apply, which updates the in-memory values at once and saves to disk in the background. Some
 * setters normalize their input before storing it. The file also keeps a bounded, ordered list of
 * handled command ids, so a command that arrives again can be recognized.
 */
package com.mirito.mdmagent

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.util.UUID

object MdmPrefs {
    private const val NAME = "mirito_mdm"
    /**
     * Once the list holds more than this many command ids, the oldest are dropped.
     */
    private const val MAX_HANDLED_COMMANDS = 64

    fun getApiBase(ctx: Context): String =
        prefs(ctx).getString("api_base", "https://api.mdm-backend.example") ?: "https://api.mdm-backend.example"

    fun setApiBase(ctx: Context, v: String) {
        // This trims trailing slashes the same way MdmApiClient.setBaseUrl does, so the stored
        // value and the client's base URL agree.
        prefs(ctx).edit().putString("api_base", v.trimEnd('/')).apply()
    }

    fun getEnrollmentToken(ctx: Context): String =
        prefs(ctx).getString("enrollment_token", "") ?: ""

    fun setEnrollmentToken(ctx: Context, v: String) {
        prefs(ctx).edit().putString("enrollment_token", v.trim()).apply()
    }

    fun getPairingCode(ctx: Context): String =
        prefs(ctx).getString("pairing_code", "") ?: ""

    fun setPairingCode(ctx: Context, v: String) {
        // For example, " ab12x " is stored as "AB12X".
        prefs(ctx).edit().putString("pairing_code", v.trim().uppercase()).apply()
    }

    /**
     * Creates a random UUID on the first call and stores it, so later calls return the same id
     * until the preferences are cleared. A stored blank value is replaced too.
     */
    fun getDeviceInstallId(ctx: Context): String {
        val p = prefs(ctx)
        val existing = p.getString("device_install_id", null)
        if (!existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString()
        p.edit().putString("device_install_id", fresh).apply()
        return fresh
    }

    fun isEnrolled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("enrolled", false)

    fun setEnrolled(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("enrolled", v).apply()
    }

    fun getLastStatus(ctx: Context): String =
        prefs(ctx).getString("last_status", "") ?: ""

    fun setLastStatus(ctx: Context, v: String) {
        prefs(ctx).edit().putString("last_status", v).apply()
    }

    fun isAdminDisabled(ctx: Context): Boolean = prefs(ctx).getBoolean("admin_disabled", false)

    fun setAdminDisabled(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("admin_disabled", v).apply()
    }

    /** Whether the security posture has been applied. */
    fun isProtectionApplied(ctx: Context): Boolean = prefs(ctx).getBoolean("protection_applied", false)

    fun setProtectionApplied(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("protection_applied", v).apply()
    }

    // --- Token-based password reset ---------------------------------------------------------------

    fun getResetPasswordToken(ctx: Context): ByteArray? {
        val b64 = prefs(ctx).getString("reset_password_token_b64", null) ?: return null
        // If the stored text is not valid Base64, decode throws, and that case is reported as no
        // token, the same as a missing key.
        return try { Base64.decode(b64, Base64.NO_WRAP) } catch (_: Exception) { null }
    }

    fun setResetPasswordToken(ctx: Context, token: ByteArray) {
        // NO_WRAP stores the token as one line with no newline characters, and the getter decodes
        // it with the same flag.
        val b64 = Base64.encodeToString(token, Base64.NO_WRAP)
        prefs(ctx).edit().putString("reset_password_token_b64", b64).apply()
    }

    // --- Developer-mode toggle --------------------------------------------------------------------

    fun isDeveloperModeAllowed(ctx: Context): Boolean =
        prefs(ctx).getBoolean("developer_mode_allowed", false)

    fun setDeveloperModeAllowed(ctx: Context, allowed: Boolean) {
        prefs(ctx).edit().putBoolean("developer_mode_allowed", allowed).apply()
    }

    // --- Account lockdown + Play installs ---------------------------------------------------------

    fun isAccountLockdownEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("account_lockdown_enabled", true)

    /**
     * Account lockdown reads as enabled until it is explicitly turned off, while the other boolean
     * flags here default to false.
     */
    fun setAccountLockdownEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("account_lockdown_enabled", enabled).apply()
    }

    fun isPlayStoreInstallsAllowed(ctx: Context): Boolean =
        prefs(ctx).getBoolean("play_store_installs_allowed", false)

    fun setPlayStoreInstallsAllowed(ctx: Context, allowed: Boolean) {
        prefs(ctx).edit().putBoolean("play_store_installs_allowed", allowed).apply()
    }

    // --- Command idempotency ---

    fun wasCommandHandled(ctx: Context, commandId: String): Boolean {
        // A blank id always counts as not handled, and markCommandHandled ignores it.
        if (commandId.isBlank()) return false
        return handledCommandIds(ctx).contains(commandId)
    }

    fun markCommandHandled(ctx: Context, commandId: String) {
        if (commandId.isBlank()) return
        val ids = handledCommandIds(ctx).toMutableList()
        // Removing the id before adding it moves a repeated id to the end, so the trim below drops
        // the least recently marked ids. For example, with 64 ids stored, adding a new one removes
        // index 0.
        ids.remove(commandId)
        ids.add(commandId)
        while (ids.size > MAX_HANDLED_COMMANDS) ids.removeAt(0)
        // The ids are saved as one comma-joined string, which handledCommandIds splits back apart.
        prefs(ctx).edit().putString("handled_command_ids", ids.joinToString(",")).apply()
    }

    private fun handledCommandIds(ctx: Context): List<String> {
        val raw = prefs(ctx).getString("handled_command_ids", "") ?: ""
        if (raw.isBlank()) return emptyList()
        // Pieces are trimmed and empty ones dropped, so "a, ,b" reads as [a, b].
        return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}
