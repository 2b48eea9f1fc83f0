package com.syrodex.app.ui.screens

import kotlin.math.max
import kotlin.math.min

/**
 * Geometry for the in-call participant grid. Pure and Compose-free; the renderer only applies
 * what `grid` and `strip` return.
 */
object CallGrid {
    /** Dp between tiles. */
    const val GAP = 6f

    /** Strip row height cap, as a share of the available height. */
    const val STRIP_SHARE = 0.4f

    /** Strip tile height cap, dp. */
    const val STRIP_TILE_MAX = 120f

    /**
     * Tallest allowed tile shape: height may be at most 1.25 times the width.
     */
    const val MAX_TALL = 1.25f // tallest tile (h/w)
    /**
     * Widest allowed tile shape: width may be at most 1.6 times the height.
     */
    const val MAX_WIDE = 1.6f // widest tile (w/h)

    /** A computed layout; the renderer only applies these. */
    data class Layout(
        val columns: Int,
        val rows: Int,
        /** Per-tile height, dp. */
        val tileHeight: Float,
        /** Carousel strip height, dp (`0` from `grid`). */
        val strip: Float,
        /** Avatar diameter, dp, scaled to the tile. */
        val avatar: Float,
        /** Per-tile width, dp. */
        val tileWidth: Float = 0f,
    )

    /**
     * Tries one to three columns and keeps the layout with the largest clamped tile area, with a
     * small bonus per extra column. Falls back to a single column of empty tiles when nothing fits.
     */
    fun grid(
        n: Int,
        width: Float,
        height: Float,
    ): Layout {
        /**
         * A count of zero or below is laid out as one tile, so there is at least one row and one
         * column and no division by zero.
         */
        val count = max(1, n)
        /**
         * Never more columns than tiles, and never more than three.
         */
        val maxColumns = min(3, count)
        var best: Layout? = null
        var bestScore = -1f
        for (columns in 1..maxColumns) {
            // Ceiling division, so 5 tiles in 2 columns need 3 rows.
            val rows = (count + columns - 1) / columns
            val gaps = (columns - 1).toFloat()
            val fitWidth = (width - gaps * GAP) / columns
            val fitHeight = (height - (rows - 1) * GAP) / rows
            // Skip a column count when the gaps use up all the width or height.
            if (fitWidth <= 0f || fitHeight <= 0f) continue
            // Clamp height first, then width against that height. For 400x800 dp with 2 tiles, one
            // column gives 400x397, and two columns give 197x246.25.
            val tileHeight = min(fitHeight, MAX_TALL * fitWidth)
            val tileWidth = min(fitWidth, MAX_WIDE * tileHeight)
            // Each extra column adds 10% to the score. Strict `>` keeps the fewer-column layout on
            // a tie.
            val score = tileWidth * tileHeight * (gaps * 0.1f + 1f)
            if (score > bestScore) {
                best = Layout(columns, rows, tileHeight, 0f, avatarFor(tileHeight), tileWidth)
                bestScore = score
            }
        }
        /**
         * Only reached when no column count fits. Tiles are zero-size and the avatar is at its 28
         * dp floor.
         */
        return best ?: Layout(1, count, 0f, 0f, 28f, 0f)
    }

    /**
     * Carousel strip: up to three columns across the width; the tile height is capped by the
     * strip's [STRIP_SHARE] of the height, the tall aspect and [STRIP_TILE_MAX].
     * `width`/`height` are the viewport in dp.
     */
    fun strip(
        n: Int,
        width: Float,
        height: Float,
    ): Layout {
        // Same clamping as `grid`: at least one tile, at most three columns.
        val count = max(1, n)
        val columns = min(3, count)
        val rows = (count + columns - 1) / columns
        // Ideal tile for an even row of `columns` across the width.
        val ideal = (width - GAP * (columns - 1)) / columns
        val overhead = GAP * (rows - 1)
        // Rows share 40% of the height minus their gaps, so an 800 dp viewport gives 320 dp.
        val fitHeight = (height * STRIP_SHARE - overhead) / rows
        // Never negative, even when the gaps exceed the share. At 360 dp wide with 2 tiles: ideal
        // 177, height min(320, 221.25, 120) = 120.
        val tileHeight = max(0f, min(fitHeight, min(MAX_TALL * ideal, STRIP_TILE_MAX)))
        // Clamp the draw width to the wide-aspect cap, as in `grid`.
        val tileWidth = minOf(ideal, tileHeight * MAX_WIDE)
        // Strip height covers every row plus the gaps between them.
        return Layout(
            columns = columns,
            rows = rows,
            tileHeight = tileHeight,
            strip = tileHeight * rows + overhead,
            avatar = avatarFor(tileHeight),
            tileWidth = tileWidth,
        )
    }

    /** Avatar diameter for a tile: 45% of its height, kept within 28..64 dp. */
    fun avatarFor(tileHeight: Float): Float = (tileHeight * 0.45f).coerceIn(28f, 64f)
}
