package com.syrodex.app.ui.globe

/** A projected point: screen x/y in pixels and its depth (positive on the visible face). */
data class ScreenPoint(val x: Double, val y: Double, val depth: Double)
