package com.lanrovel.app

/**
 * File-private, so it is visible only within MemberInfo.kt.
 */
private data class MemberInfo(val id: String, val name: String, val role: String, val clients: Int)
