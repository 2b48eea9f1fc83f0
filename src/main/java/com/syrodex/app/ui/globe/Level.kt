package com.syrodex.app.ui.globe

/**
 * One land detail level: a point cloud spaced at [spacing] for a spherical cap of [capRadius]
 * around ([capLat], [capLon]). Its encoded points sit at `(dataOffset, dataLength)` in the globe
 * data; the decoded float XYZ is kept in [xyz] once set.
 */
class Level(
    val region: Int = -1,
    val rowCount: Int = 0,
    val count: Int = 0,
    val dataOffset: Int = 0,
    val dataLength: Int = 0,
    val spacing: Double,
    val capLat: Double,
    val capLon: Double,
    val capRadius: Double,
) {
    /**
     * Volatile so an array set on one thread is visible to readers on others; it is null until
     * decoded.
     */
    @Volatile var xyz: FloatArray? = null
}
