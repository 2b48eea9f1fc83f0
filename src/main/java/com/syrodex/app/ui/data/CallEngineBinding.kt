package com.syrodex.app.ui.data

import android.content.Context
import android.content.Intent
import android.view.View
import com.syrodex.app.calls.CallEngine
import com.syrodex.app.calls.ProximityPolicy
import com.syrodex.app.contract.CallSpeaking
import com.syrodex.app.contract.OngoingGroupCall
import com.syrodex.app.ui.AppVisibility
import com.syrodex.app.ui.CallOverlay
import com.syrodex.app.ui.logic.CallRouting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

/**
 * Thin adapter from CallEngine to UiCallPort. Both collectors started in init run for as long as
 * scope lives.
 */
class CallEngineBinding(
    val engine: CallEngine,
    scope: CoroutineScope,
) : UiCallPort {

    /**
     * Eager sharing starts collecting at construction. The value stays UiCall.Idle until
     * engine.state, engine.view and CallOverlay.revealed have each emitted once.
     */
    override val call: StateFlow<UiCall> =
        combine(engine.state, engine.view, CallOverlay.revealed) { state, view, revealed ->
            CallMapping.toUi(state, view, revealed)
        }.stateIn(scope, SharingStarted.Eagerly, UiCall.Idle)

    // Messages ponctuels émis par le moteur, à afficher par l'écran.
    val toasts: Flow<String> get() = engine.toasts
    override val speakerOn: StateFlow<Boolean> get() = engine.speakerOn

    override fun startCall(peerId: String, video: Boolean) = engine.startCall(peerId, video)
    override fun startGroupCall(groupId: String, video: Boolean) = engine.startGroupCall(groupId, video)
    override fun accept() = engine.accept()
    override fun decline() = engine.decline()
    override fun hangUp() = engine.hangUp()
    override fun toggleMute() = engine.toggleMute()
    override fun toggleCamera() = engine.toggleCamera()
    override fun switchCamera() = engine.switchCamera()
    override fun setSpeaker(on: Boolean) = engine.setSpeaker(on)
    override fun startScreenShare(projectionResult: Intent) = engine.startScreenShare(projectionResult)
    override fun stopScreenShare() = engine.stopScreenShare()


    override val ongoingGroupCalls: StateFlow<Map<String, OngoingGroupCall>> get() = engine.ongoingGroupCalls
    override val otherGroupCall: StateFlow<OngoingGroupCall?> get() = engine.otherGroupCall
    override fun joinGroupCall(groupId: String) = engine.joinGroupCall(groupId)
    override fun joinOtherGroupCall() = engine.joinOtherGroupCall()
    override val speaking: StateFlow<CallSpeaking> get() = engine.speaking

    /**
     * A null peerId asks for the local preview. Any failure while creating or attaching the
     * renderer yields null instead of throwing.
     */
    override fun createVideoView(context: Context, peerId: String?): View? = runCatching {
        SurfaceViewRenderer(context).apply {
            if (peerId == null) {
                setZOrderMediaOverlay(true)  // vue locale au-dessus des autres vues vidéo
                engine.attachLocalRenderer(this)
            } else {
                engine.attachRemoteRenderer(peerId, this)
            }
        }
    }.getOrNull()

    /**
     * Views that are not a SurfaceViewRenderer are ignored, and errors while detaching are
     * swallowed.
     */
    override fun releaseVideoView(view: View) {
        (view as? SurfaceViewRenderer)?.let { runCatching { engine.detachRenderer(it) } }
    }

    // Politique du capteur de proximité pendant un appel (voir ProximityPolicy).
    internal val proximity = ProximityPolicy()

    init {
        // Toasts système seulement quand l'application n'est pas au premier plan.
        scope.launch {
            // Foreground true turns system toasts off, and false turns them on.
            AppVisibility.foreground.collect { engine.systemToasts = !it }
        }
        // Maintien du capteur de proximité : recalculé à chaque changement d'appel, de
        // haut-parleur, de casque, de premier plan ou d'écran, et transmis seulement s'il change.
        scope.launch {
            // Nothing is sent to the engine until all five flows have emitted at least once.
            combine(call, engine.speakerOn, engine.headset, AppVisibility.foreground, engine.screenOn) {
                    c, spk, hs, fg, on -> proximity.update(CallRouting.earpieceCall(c), spk, hs, fg, on) }
                .distinctUntilChanged()
                .collect { engine.holdProximity(it) }
        }
    }
}
