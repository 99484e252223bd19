package com.lanrovel.app

/**
 * A room made on the phone when no server is known. id is a UUID string, so a rename keeps the
 * devices assigned to it; DirectRoomListCodec checks both fields when it stores the list.
 */
data class DirectLocalRoom(
    val id: String,
    val name: String,
)
