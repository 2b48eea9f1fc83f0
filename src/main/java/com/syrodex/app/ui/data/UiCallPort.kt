package com.syrodex.app.ui.data

import android.content.Context
import android.content.Intent
import android.view.View
import com.syrodex.app.contract.CallSpeaking
import com.syrodex.app.contract.OngoingGroupCall
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/** Порт звонков для UI. */
interface UiCallPort {
    /**
     * Being a StateFlow, this always holds a value, so a new collector receives the present call
     * state at once.
     */
    val call: StateFlow<UiCall>
    val speakerOn: StateFlow<Boolean>
    /** Идущие групповые звонки по id группы. */
    val ongoingGroupCalls: StateFlow<Map<String, OngoingGroupCall>>
        get() = CallPorts.NO_ONGOING
    /** Групповой звонок вне текущего. */
    val otherGroupCall: StateFlow<OngoingGroupCall?>
        get() = CallPorts.NO_OTHER
    /** Сигнал смены движка звонков за портом. */
    val engineRebound: Flow<Unit>
        get() = emptyFlow()
    /** Кто сейчас говорит. */
    val speaking: StateFlow<CallSpeaking>
        get() = CallPorts.NO_SPEAKING
    /**
     * Each view returned here should be handed back to releaseVideoView once it is no longer
     * shown.
     */
    fun createVideoView(context: Context, peerId: String?): View?
    fun releaseVideoView(view: View)
    fun startCall(peerId: String, video: Boolean)
    /** Старт группового звонка. */
    fun startGroupCall(groupId: String, video: Boolean)
    /** Вход в идущий групповой звонок. */
    fun joinGroupCall(groupId: String) {}
    /** Вход в другой групповой звонок. */
    fun joinOtherGroupCall() {}
    fun accept(); fun decline(); fun hangUp(); fun toggleMute(); fun toggleCamera(); fun switchCamera()
    fun setSpeaker(on: Boolean)
    /**
     * Starting may not finish at once; Live.sharePending marks that interval.
     */
    fun startScreenShare(projectionResult: Intent)
    fun stopScreenShare()
}
