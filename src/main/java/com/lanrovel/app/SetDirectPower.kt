package com.lanrovel.app

internal fun HomeModel.setDirectPower(record: DirectDeviceRecord, value: Boolean, device: Device) {
    val result = runCatching { DirectUpnpControl.setPower(record, value) }
    result.onSuccess {
        updateDirectControlState(device.id, it)
    }
    result.onFailure {
        state = state.copy(error = "本地设备控制失败：${friendlyError(it)}")
    }
}
