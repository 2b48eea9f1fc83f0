package com.syrodex.app.ui.globe

/**
 * One exit marker: its id and its position in lat/lon degrees.
 */
data class GExit(val id: String, val lat: Double, val lon: Double)
