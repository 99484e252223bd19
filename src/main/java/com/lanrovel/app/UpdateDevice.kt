/*
 * Saves a device's edited fields with PATCH, then reloads the whole device list so state mirrors
 * the server. Both success and failure clear busy.
 */
package com.lanrovel.app

import org.json.JSONObject

internal fun HomeModel.updateDevice(
    displayName: String,
    favorite: Boolean,
    notes: String,
    roomId: String?,
    server: Server,
    device: Device,
    token: String?
) {
    val result = runCatching {
        request(
            server = server,
            path = "/api/devices/${device.id}",
            method = "PATCH",
            token = token,
            body = JSONObject()
                .put("display_name", displayName.trim().ifBlank { JSONObject.NULL }).put("favorite", favorite)
                .put("notes", notes).put("room_id", roomId ?: JSONObject.NULL)
        )
        // The PATCH response is ignored, and the list comes from a second GET.
        toDevices(request(server, "/api/devices", "GET", token).getJSONArray("devices"))
    }
    result.onSuccess { state = state.copy(devices = it, busy = false) }
    result.onFailure { state = state.copy(error = "无法保存设备信息：${friendlyError(it)}", busy = false) }
}
