package com.syrodex.app.ui.data

/** Состояние звонка для отрисовки. */
sealed class UiCall {
    /**
     * A singleton, so match it with is or == rather than by its fields.
     */
    object Idle : UiCall()
    /**
     * Only title, video and group are required; every other field has a default, so a basic
     * incoming call can be built from those three alone.
     */
    data class Ringing(
        val title: String, val video: Boolean, val group: Boolean,
        /** Подсказка для входящего от неизвестного контакта. */
        val unknownHint: String? = null,
        val accepting: Boolean = false,
        /** Вызов от неизвестного контакта. */
        val unknown: Boolean = false,
        /** Входящий отложен. */
        val parked: Boolean = false,
        val callId: String = "",
        /** id группы для группового входящего. */
        val groupId: String? = null,
        /** id собеседника. */
        val peerUserId: String? = null
    ) : UiCall()
    data class Ended(val reason: String) : UiCall()
    /**
     * startedAt is nullable, so any duration display must handle a live call with no start time.
     */
    data class Live(
        val title: String,
        val phase: CallPhase,
        val video: Boolean,
        val group: Boolean,
        val peers: List<UiCallPeer>,
        val startedAt: Long?,
        val muted: Boolean,
        val cameraOn: Boolean,
        val sharing: Boolean,
        /** Запуск показа экрана ещё не завершён. */
        val sharePending: Boolean = false,
        /** Доступна ли кнопка камеры. */
        val cameraToggleEnabled: Boolean = true,
        /** id группы группового звонка. */
        val groupId: String? = null,
        /** id собеседника в звонке 1:1. */
        val peerUserId: String? = null,
        val unknownPeer: String? = null
    ) : UiCall()
}
