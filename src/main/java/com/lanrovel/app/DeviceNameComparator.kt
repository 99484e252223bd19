/*
 * Orders devices by name, ignoring case, by comparing their lowercased names.
 */
package com.lanrovel.app

internal class DeviceNameComparator : Comparator<Device> {
    override fun compare(a: Device, b: Device): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
