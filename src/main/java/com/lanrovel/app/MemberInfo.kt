/*
 * Plain value holding a member's id, name, role and client count.
 */
package com.lanrovel.app

internal data class MemberInfo(val id: String, val name: String, val role: String, val clients: Int)
