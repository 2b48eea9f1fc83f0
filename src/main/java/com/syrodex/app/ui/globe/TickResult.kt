package com.syrodex.app.ui.globe

/** The state a tick publishes to the screen. */
data class TickResult(
    /** The new camera. */
    val view: GView,
    /** Frame version counter. */
    val version: Int,
    /** Whether another frame is needed. */
    val needsFrame: Boolean,
)
