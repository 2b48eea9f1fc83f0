package com.syrodex.app.calls

/**
 * Уровень сигнала одной стороны звонка.
 */
data class AudioLevel(
    val energy: Double,
    val duration: Double,
    val level: Double,
)
