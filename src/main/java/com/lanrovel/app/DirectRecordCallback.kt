/*
 * Function object that forwards each received DirectDeviceRecord to HomeModel.acceptDirectRecord.
 */
package com.lanrovel.app

internal class DirectRecordCallback(private val receiver: HomeModel) : (DirectDeviceRecord) -> Unit {
    override fun invoke(record: DirectDeviceRecord) {
        receiver.acceptDirectRecord(record)
    }
}
