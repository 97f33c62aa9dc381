/*
 * Sends JSON requests to a backend's device-agent endpoints and returns each JSON reply. enroll,
 * heartbeat and ack each build a body that carries the enrollment token and the device install id.
 * They then pass it to post, which joins the base URL and the path, sends the request with OkHttp
 * and throws on any non-success status. commandsFromHeartbeat reads the command list out of a
 * heartbeat reply, and ack can report on a command by its id. execute blocks the calling thread
 * until the reply arrives or a timeout fires.
 */
package com.mirito.mdmagent

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MdmApiClient(
    private var baseUrl: String,
) {
    /**
     * One client is shared by all calls. A connect slower than 20 s, or a read gap longer than 30
     * s, makes execute throw an IOException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val json = "application/json; charset=utf-8".toMediaType()

    init {
        // The init block sends the constructor URL through the same trimming as later changes to
        // the base URL.
        setBaseUrl(baseUrl)
    }

    fun setBaseUrl(url: String) {
        baseUrl = url.trimEnd('/')
    }

    fun enroll(
        enrollmentToken: String,
        deviceInstallId: String,
        model: String?,
        androidVersion: String?,
        isDeviceOwner: Boolean,
    ): JSONObject {
        val body = JSONObject()
            .put("enrollment_token", enrollmentToken)
            .put("device_install_id", deviceInstallId)
            .put("agent_version", AGENT_VERSION)
            .put("is_device_owner", isDeviceOwner)
        // Optional fields are left out of the body entirely instead of being sent as JSON null.
        if (model != null) body.put("model", model)
        if (androidVersion != null) body.put("android_version", androidVersion)
        return post("/v1/mdm/agent/enroll", body)
    }

    fun heartbeat(
        enrollmentToken: String,
        deviceInstallId: String,
        isDeviceOwner: Boolean,
        heartbeat: JSONObject,
        model: String? = null,
        androidVersion: String? = null,
    ): JSONObject {
        val body = JSONObject()
            .put("enrollment_token", enrollmentToken)
            .put("device_install_id", deviceInstallId)
            .put("agent_version", AGENT_VERSION)
            .put("is_device_owner", isDeviceOwner)
            .put("heartbeat", heartbeat)
        if (model != null) body.put("model", model)
        if (androidVersion != null) body.put("android_version", androidVersion)
        return post("/v1/mdm/agent/heartbeat", body)
    }

    fun ack(
        enrollmentToken: String,
        deviceInstallId: String,
        commandId: String,
        ok: Boolean,
        result: JSONObject? = null,
        errorMessage: String? = null,
    ): JSONObject {
        val body = JSONObject()
            .put("enrollment_token", enrollmentToken)
            .put("device_install_id", deviceInstallId)
            .put("command_id", commandId)
            .put("ok", ok)
        // Unlike enroll and heartbeat, ack sends no agent_version. Its result and error_message
        // fields appear only when they are given.
        if (result != null) body.put("result", result)
        if (errorMessage != null) body.put("error_message", errorMessage)
        return post("/v1/mdm/agent/commands/ack", body)
    }

    fun commandsFromHeartbeat(response: JSONObject): JSONArray {
        // optJSONArray gives null when "commands" is missing or is not an array, so the caller
        // gets an empty array and can loop over it without a null check.
        return response.optJSONArray("commands") ?: JSONArray()
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(body.toString().toRequestBody(json))
            .build()

        // use closes the response on every path, including the throw below.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Any status outside 200–299 becomes an IllegalStateException carrying the code
                // and the raw body, such as "HTTP 401: {...}".
                throw IllegalStateException("HTTP ${resp.code}: $text")
            }
            // A blank reply becomes an empty object. Text that is not a JSON object makes the
            // JSONObject constructor throw JSONException.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    companion object {
        const val AGENT_VERSION = "1.7.9"
    }
}
