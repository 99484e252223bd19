package com.lanrovel.app

// A room's id, name and count.
internal data class RoomInfo(val id: String, val name: String, val count: Int)
