package com.syrodex.app.core

import com.syrodex.app.contract.ServerEvent
import com.syrodex.app.profile.ProfileSync
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class ChatEngine(
    private val store: AppStore,
    private val net: SyrodexNet,
    internal val profile: ProfileSync
) {
    // Regroupe le réseau, l'executor, le stockage et les tâches de fond.
    // - `scope`/`chain` : un Mutex qui sérialise le TRAITEMENT des événements
    //   entrants, sans bloquer de thread pendant les suspensions ;
    // - `inbox` est le bus des événements serveur (collecteur -> boucle de
    //   traitement). Capacité ILLIMITÉE : l'envoi du collecteur ne se
    //   suspend pas.
    // Cycle de vie : `start()` lance les collecteurs ;
    // `shutdown()` annule le scope et ferme inbox/executor.
    private var started = false
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val chain = Mutex()
    private val inbox = Channel<ServerEvent>(Channel.UNLIMITED)
    private var foreground = false
    private val leftGroups = HashSet<String>()

    // Idempotent : seul le premier appel lance les coroutines.
    // UNDISPATCHED : le collecteur s'inscrit sur le flux d'événements avant
    // que start() ne rende la main. Il ne fait qu'enfiler dans `inbox`.
    // La boucle de traitement exécute chaque événement sous le Mutex `chain`.
    fun start() {
        if (started) return
        started = true
        // Le collecteur n'enfile que dans `inbox` (capacité illimitée).
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            net.events.collect { inbox.send(it) }
        }
        scope.launch {
            for (e in inbox) {
                try {
                    // Une exception sur un événement ne termine pas la boucle ;
                    // si la coroutine est annulée, rethrowIfStopped la relance.
                    when (e) {
                        is ServerEvent.Ready -> {
                            if (e.profile.length() > 0) {
                                // A non-empty profile in Ready only triggers the update; the
                                // cached net.lastProfile wins over the one carried by the event.
                                store.setMe(net.lastProfile ?: e.profile)
                            }
                            // Taking chain makes onReady wait for any envelope or group change in
                            // progress and never interleave with one.
                            chain.withLock { onReady(e.groups) }
                        }
                        is ServerEvent.Envelope -> chain.withLock { onEnvelope(e.env) }
                        is ServerEvent.GroupInfo -> chain.withLock { applyGroupInfo(e.g) }
                        is ServerEvent.GroupRemoved -> chain.withLock { onGroupRemoved(e.id) }
                        is ServerEvent.Error -> {
                            // Avant la ready, l'erreur est affichée comme un refus
                            // d'authentification ; après, toute erreur sauf
                            // `rate_limited` est affichée comme erreur serveur.
                            if (!net.isReady) {
                                // take(200) caps the server text at 200 characters in both toasts.
                                toast("Authentification refusée : " + e.msg.take(200))
                            } else if (e.code != "rate_limited") {
                                toast("Serveur : " + e.msg.take(200))
                            }
                        }
                    }
                } catch (_: Exception) {
                    // The catch also receives CancellationException; this check lets cancellation
                    // end the loop instead of it being swallowed.
                    rethrowIfStopped()
                }
            }
        }
        // Init de fond : mémorise les départs de groupes en attente, purge,
        // puis démarre la synchro du profil.
        scope.launch {
            for (op in store.pendingOps()) str(op, "leave")?.let { leftGroups.add(it) }
            // Runs only after every pending leave has been recorded in leftGroups.
            purgeTick()
            profile.start()
        }
    }

    // Relance une CancellationException si la coroutine appelante est annulée.
    private suspend fun rethrowIfStopped() {
        kotlin.coroutines.coroutineContext.ensureActive()
    }

    // Arrête la synchro du profil, annule le scope et ferme inbox et executor.
    fun shutdown() {
        profile.stop()
        // started is never reset, so start() after shutdown() does nothing and the engine cannot
        // be restarted.
        scope.coroutineContext[Job]?.cancel()
        // Events still queued in inbox when it closes are never processed.
        inbox.close()
        executor.shutdown()
    }

    // L'UI pousse son état ; il est appliqué dans le scope de l'engine.
    // Au passage au premier plan, seeCurrent() est appelé.
    fun setForeground(focused: Boolean) {
        scope.launch {
            // The flag changes only once this coroutine runs on Dispatchers.IO, not when
            // setForeground returns.
            foreground = focused
            if (focused) seeCurrent()
        }
    }

}
