package com.syrodex.app.vpn

/** Intervalos y tiempos de espera (ms) del motor. */
data class VpnTimings(
    val connectMs: Long = 20_000,          // espera del evento Connected tras connect()
    val pollMs: Long = 500,                // poll de estado/evento
    val registerMs: Int = 10_000,          // timeout del registro
    val unregisterMs: Int = 5_000,
    val unregisterAttempts: Int = 3,       // intentos de desregistro
    val unregisterRetryMs: Long = 700,     // pausa entre intentos de desregistro
    val statusMs: Int = 5_000,
    val shutdownUnregisterMs: Int = 2_500, // tope del desregistro al desconectar
    val monitorMs: Long = 5_000,           // intervalo del bucle de monitorización
    val healthEvery: Int = 4,              // 1 de cada N ciclos hace el sondeo de salud
    val dnsProbeMs: Int = 3_000,           // timeout del sondeo de DNS
    val healthProbeMs: Int = 8_000,        // timeout del sondeo de salud
    val healthFailures: Int = 3,           // fallos seguidos del sondeo antes de reconectar
    val recoverDelaysMs: List<Long> = listOf(3_000, 8_000, 20_000, 30_000), // backoff de recuperación
    val keepDelaysMs: List<Long> = listOf(5_000, 15_000, 30_000, 60_000),   // backoff de reintentos de mantener el puerto
    val blockedAttempts: Int = 5,          // nº de fallos seguidos antes de aparcarse
    val parkedRetryMs: Long = 15 * 60_000L,   // intervalo de reintento mientras aparcado
    val parkedForegroundGapMs: Long = 2 * 60_000L, // gap mínimo con la app abierta
    val parkedTickMs: Long = 30_000,       // poll mientras aparcado
    val parkedCallPollMs: Long = 3_000,    // frecuencia a la que se mira una llamada en curso
    val parkedWakeSliceMs: Long = 20_000,  // tramo máx. de espera antes de re-mirar el reloj
    val parkedWakeMs: Long = 90_000,       // espera con la app en segundo plano antes de despertar
    val ipTimeoutMs: Int = 8_000,          // timeout por petición a las fuentes de IP pública
    val ipRetryMs: Long = 1_500,           // pausa entre reintentos contra una fuente sin respuesta
)
