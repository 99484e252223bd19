/*
 * Reads a device's state through DirectUpnpControl and stores it by device id, or sets an error
 * message on failure.
 */
package com.lanrovel.app

internal fun HomeModel.readDirectControl(record: DirectDeviceRecord, device: Device) {
    val result = runCatching { DirectUpnpControl.readState(record) }
    result.onSuccess {
        updateDirectControlState(device.id, it)
    }
    result.onFailure {
        state = state.copy(error = "无法读取本地设备状态：${friendlyError(it)}")
    }
}
