package com.syrodex.app.ui.globe

/** A camera view: where it looks (lat/lon) and how far (zoom). */
data class GView(val lat: Double, val lon: Double, val zoom: Double)
