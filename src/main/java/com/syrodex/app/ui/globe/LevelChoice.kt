package com.syrodex.app.ui.globe

/** The two levels the LOD selector blends when zooming, with the fading level's alpha. */
data class LevelChoice(val base: Int, val fade: Int, val fadeAlpha: Double)
