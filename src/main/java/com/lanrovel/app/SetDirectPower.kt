/*
 * Switches a device's power through DirectUpnpControl and stores the returned state by device id,
 * or sets an error on failure.
 */
package com.lanrovel.app

internal fun HomeModel.setDirectPower(record: DirectDeviceRecord, on: Boolean, device: Device) {
    val result = runCatching { DirectUpnpControl.setPower(record, on) }
    result.onSuccess {
        updateDirectControlState(device.id, it)
    }
    result.onFailure {
        state = state.copy(error = "本地设备控制失败：${friendlyError(it)}")
    }
}
