package com.syrodex.app.ui.globe

/** The view's three basis vectors (e, n, f), as x/y/z components. */
class ViewBasis(
    val ex: Double,
    val ey: Double,
    val ez: Double,
    val nx: Double,
    val ny: Double,
    val nz: Double,
    val fx: Double,
    val fy: Double,
    val fz: Double,
)
