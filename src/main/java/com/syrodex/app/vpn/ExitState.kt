package com.syrodex.app.vpn

/**
 * État d'une exit sélectionnée, vu depuis l'appareil.
 */
enum class ExitState { UP, DOWN, MISSING, UNKNOWN, UNREACHABLE }
