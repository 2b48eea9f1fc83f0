/*
 * Group record with members, an attested string set, a nullable current kid and a Timer.
 */
package com.syrodex.app.contract

data class Group(
    val id: String,
    val kind: String,
    val name: String,
    val role: String,
    val members: List<Member>,
    val attested: Set<String>,
    val currentKid: String?,
    val timer: Timer
)
