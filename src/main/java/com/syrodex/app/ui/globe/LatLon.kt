package com.syrodex.app.ui.globe

/** A position on the globe in degrees. */
data class LatLon(val lat: Double, val lon: Double)
