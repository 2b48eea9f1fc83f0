package com.syrodex.app.ui.globe

/** A named region with its focus point and focus half-span. */
data class Region(val id: String, val lat: Double, val lon: Double, val focusHalfSpan: Double)
