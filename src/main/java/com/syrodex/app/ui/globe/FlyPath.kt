package com.syrodex.app.ui.globe

/**
 * A planned camera move between two views.
 */
class FlyPath(
    val from: GView, val to: GView,
    /** camera directions at path start / arrival. */
    val a: DoubleArray, val b: DoubleArray,
    val omega: Double,
    val w0: Double, val w1: Double,
    /** no traversal (same spot) — only the zoom animates. */
    val still: Boolean,
    val r0: Double,
    val s: Double,
)
