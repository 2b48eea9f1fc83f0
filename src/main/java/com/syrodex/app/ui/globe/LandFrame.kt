package com.syrodex.app.ui.globe

import kotlin.math.hypot

/**
 * The per-frame, view-dependent half of the land render: the projected and bucketed dots of the
 * base level and of the level fading in.
 */
class LandFrame(maxLevelPoints: Int) {
    val base = PointBuckets()
    val fade = PointBuckets()
    /**
     * Holds three floats per projected point (x, y, z), sized for the largest level. It is at
     * least 3 so it is never empty when there are no levels.
     */
    private val scratch = FloatArray(maxOf(3, maxLevelPoints * 3))

    /** The levels this frame was built at. */
    var choice = LevelChoice(-1, -1, 0.0)
        private set

    /** Base dot spacing in px at [choice.base]. */
    var baseSpacingPx = 0.0
        private set

    /** True when the ocean radius exceeds twice the screen diagonal. */
    var fillAll = false
        private set

    /** The view's ocean radius this frame. */
    var oceanR = 0.0
        private set

    /**
     * Recompute both level bins for the current view and re-bin their splats. [scale] multiplies
     * the projected coordinates at fill time.
     */
    fun build(
        data: GlobeData,
        view: GView,
        w: Double,
        h: Double,
        scale: Float,
    ) {
        oceanR = GlobeCore.baseRadius(w, h) * view.zoom
        // E.g. a 1080x1920 view has a diagonal of about 2203, so this holds once oceanR passes
        // about 4406.
        fillAll = oceanR > 2.0 * hypot(w, h)
        val c = GlobeCore.chooseLevels(data.levels, view, w, h)
        choice = c
        if (c.base >= 0) {
            val lv = data.levels[c.base]
            baseSpacingPx = GlobeCore.levelSpacingPx(lv, w, h, view.zoom)
            base.fill(
                GlobeCore.decodeLevel(data, c.base), view, w, h,
                baseSpacingPx, scale, alpha = 1.0, scratch,
            )
        } else {
            base.clear()
        }
        // The fade level is binned only when it has an index and visible alpha. Otherwise it is
        // cleared so last frame's dots are not drawn.
        if (c.fade >= 0 && c.fadeAlpha > 0) {
            val lv = data.levels[c.fade]
            fade.fill(
                GlobeCore.decodeLevel(data, c.fade), view, w, h,
                GlobeCore.levelSpacingPx(lv, w, h, view.zoom), scale, c.fadeAlpha,
                scratch,
            )
        } else {
            fade.clear()
        }
    }

    companion object {
        /** Largest level point count, for sizing [scratch]; 0 when there are no levels. */
        fun maxLevelPoints(data: GlobeData): Int = data.levels.maxOfOrNull { it.count } ?: 0
    }
}
