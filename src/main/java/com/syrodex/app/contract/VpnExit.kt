package com.syrodex.app.contract

/**
 * Only up and n are optional and default to null when omitted; recommended defaults to false.
 */
data class VpnExit(
    val id: String,
    val city: String,
    val country: String,
    val cc: String,
    val lat: Double,
    val lon: Double,
    val up: Boolean? = null,
    val n: Int? = null,
    val recommended: Boolean = false,
)
