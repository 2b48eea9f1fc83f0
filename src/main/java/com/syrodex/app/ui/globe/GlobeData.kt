package com.syrodex.app.ui.globe

import java.nio.ByteBuffer

/**
 * Le globe chargé depuis l'asset. [u8] porte les octets bruts et [dv] un ByteBuffer sur ceux-ci,
 * pour décoder les couches.
 */
class GlobeData internal constructor(
    val version: Int,
    val regions: List<Region>,
    val levels: List<Level>,
    val totalPoints: Long,
    internal val u8: ByteArray,
    internal val dv: ByteBuffer,
)
