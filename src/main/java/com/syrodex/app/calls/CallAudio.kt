/*
 * Runs the audio side of a call. start saves the current AudioManager mode, switches to
 * MODE_IN_COMMUNICATION, takes transient voice focus, picks the first output through SpeakerRules
 * and starts watching output devices. stop undoes this at once or after a delay, and a later start
 * can cancel that delay. From API 31 routing goes through the communication-device API; below it,
 * through the speakerphone flag and Bluetooth SCO. speakerOn and headset show the last route
 * applied and the last headset check. All state changes hold the instance monitor, and delayed
 * stops and device events run on the main looper.
 */
package com.syrodex.app.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Аудиосессия звонка: маршрут динамик/наушники, режим MODE_IN_COMMUNICATION, аудиофокус,
 * слежение за подключением наушников.
 *
 * Выбор вывода при старте, включении камеры и смене наушников — по правилам SpeakerRules.
 */
class CallAudio(context: Context) {
    /**
     * If the AudioManager is null, every method that touches audio returns early, so the whole
     * class does nothing.
     */
    private val am = context.applicationContext.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())

    private val _speaker = MutableStateFlow(false)
    val speakerOn: StateFlow<Boolean> = _speaker.asStateFlow()

    private val _headset = MutableStateFlow(false)
    val headset: StateFlow<Boolean> = _headset.asStateFlow()

    private var active = false
    private var scoStarted = false
    /**
     * Mode found before start; stopNow puts it back.
     */
    private var savedMode = AudioManager.MODE_NORMAL
    private var devicesCb: AudioDeviceCallback? = null

    /**
     * Kept so that devicesChanged can pass the call type to SpeakerRules.onHeadsetChange.
     */
    private var video = false

    /** start/stop и переключение устройств — под одним монитором. */
    @Synchronized
    fun start(video: Boolean) {
        this.video = video
        // Отменяем ещё не сработавший отложенный stop.
        pendingStop?.let {
            handler.removeCallbacks(it)
            pendingStop = null
            if (active) {
                // Сессия жива — только освежаем маршрут, фокус уже взят.
                val hs = headsetPresent()
                _headset.value = hs
                setSpeaker(SpeakerRules.initial(video, hs))
                return
            }
        }
        // With no pending stop, a second start on a live session does nothing.
        if (active) return
        val amLocal = am ?: return
        // Set before the try, so the session counts as active even if the mode or focus calls
        // throw, and stop still tears it down.
        active = true
        try {
            savedMode = amLocal.mode
            amLocal.mode = AudioManager.MODE_IN_COMMUNICATION
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .build()
            amLocal.requestAudioFocus(req)
            // Kept so stopNow can abandon this same request.
            focus = req
        } catch (_: Throwable) {}
        // Стартовый вывод — по SpeakerRules.
        val hs = headsetPresent()
        _headset.value = hs
        setSpeaker(SpeakerRules.initial(video, hs))
        watchDevices()
    }

    /** Пользователь включил камеру. */
    @Synchronized
    fun cameraOn() {
        // Ignored outside a session. Marking video here makes later headset changes treat the call
        // as a video call.
        if (!active) return
        video = true
        setSpeaker(SpeakerRules.onCameraOn(_speaker.value, _headset.value))
    }

    @Synchronized
    fun stop(afterMs: Long = 0) {
        if (!active || am == null) return
        if (afterMs > 0) {
            // Гасим, только если за это время сессию не запустили снова.
            if (pendingStop != null) return
            // At most one delayed stop is queued; a second call keeps the first deadline. The
            // runnable acts only if it is still the pending one. Example: stop(3000) and then
            // start one second later removes it, so it never runs.
            val r = object : Runnable {
                override fun run() {
                    // Под тем же замком, что и start.
                    synchronized(this@CallAudio) { if (pendingStop === this) stopNow() }
                }
            }
            pendingStop = r
            handler.postDelayed(r, afterMs)
        } else stopNow()
    }

    @Synchronized
    private fun stopNow() {
        // An immediate stop replaces any delayed one.
        pendingStop?.let { handler.removeCallbacks(it) }
        pendingStop = null
        val amLocal = am ?: return
        // A repeated stop finds active false and does nothing.
        if (!active) return
        active = false
        // Unregistered first, so device events during teardown cannot change the route.
        unwatchDevices()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                amLocal.clearCommunicationDevice()
            } else {
                amLocal.isSpeakerphoneOn = false
                stopSco()
            }
            focus?.let { amLocal.abandonAudioFocusRequest(it) }
            // If the saved mode was already MODE_IN_COMMUNICATION, restore MODE_NORMAL instead, so
            // the device does not stay in call mode.
            amLocal.mode = if (savedMode == AudioManager.MODE_IN_COMMUNICATION) AudioManager.MODE_NORMAL else savedMode
        } catch (_: Throwable) {}
        // The flows are reset even when the AudioManager calls above threw.
        focus = null
        _speaker.value = false
        _headset.value = false
    }

    /** Вывод на громкий динамик (on) или на первый доступный частный выход из PRIVATE_OUTPUTS.
     *  До API 31 при выключенном динамике и наличии Bluetooth SCO поднимается SCO. */
    fun setSpeaker(on: Boolean) {
        // Takes the monitor itself because it is public. The synchronized callers re-enter the
        // same lock.
        synchronized(this) {
            val amLocal = am ?: return
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val devs = amLocal.availableCommunicationDevices
                    // Off picks the first PRIVATE_OUTPUTS type that is present. Example: with a
                    // wired headset and the earpiece both listed, the wired headset wins because
                    // it comes earlier. If on is true and no built-in speaker is listed, nothing
                    // is routed, but speakerOn still becomes true.
                    val pick = if (on) devs.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    else PRIVATE_OUTPUTS.firstNotNullOfOrNull { want -> devs.find { it.type == want } }
                    if (pick != null) amLocal.setCommunicationDevice(pick)
                    else if (!on) amLocal.clearCommunicationDevice()
                } else {
                    amLocal.isSpeakerphoneOn = on
                    // SCO goes up only when the speaker is off, a session is running and an SCO
                    // output is listed; otherwise it is taken down.
                    if (!on && active && btPresent()) startSco() else stopSco()
                }
                _speaker.value = on
            } catch (_: Throwable) {
                // Не смогли — состояние не трогаем.
            }
        }
    }

    /**
     * Returns output device types. Any failure gives an empty list, so the headset and Bluetooth
     * checks both read false.
     */
    private fun outputTypes(): List<Int> = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // То же, что можно передать в setCommunicationDevice().
            am?.availableCommunicationDevices?.map { it.type } ?: emptyList()
        } else {
            am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.map { it.type } ?: emptyList()
        }
    } catch (_: Throwable) {
        emptyList()
    }

    private fun headsetPresent(): Boolean =
        outputTypes().any { it in HEADSETS }

    private fun btPresent(): Boolean = outputTypes().any { it == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }

    private fun watchDevices() {
        val amLocal = am ?: return
        // Registered at most once; devicesCb is set only after registration succeeds.
        if (devicesCb != null) return
        val cb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = devicesChanged()
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = devicesChanged()
        }
        try {
            amLocal.registerAudioDeviceCallback(cb, handler)
            devicesCb = cb
        } catch (_: Throwable) {}
    }

    private fun unwatchDevices() {
        val cb = devicesCb ?: return
        // Cleared before unregistering, so a failed unregister leaves no stale callback behind.
        devicesCb = null
        try {
            am?.unregisterAudioDeviceCallback(cb)
        } catch (_: Throwable) {}
    }

    @Synchronized
    private fun devicesChanged() {
        // Skips events outside a session, and events that do not change headset presence, such as
        // a second headset plugged in while one is already connected.
        if (!active) return
        val was = _headset.value
        val now = headsetPresent()
        if (now == was) return
        _headset.value = now
        setSpeaker(SpeakerRules.onHeadsetChange(video, _speaker.value, was, now))
    }

    private var focus: AudioFocusRequest? = null
    /**
     * Shared by stop, its runnable, start and stopNow; all of them read it under the monitor.
     */
    private var pendingStop: Runnable? = null

    private fun startSco() {
        // The flag keeps repeated calls from starting SCO twice.
        if (scoStarted) return
        try {
            @Suppress("DEPRECATION")
            am?.startBluetoothSco();
            @Suppress("DEPRECATION")
            am?.isBluetoothScoOn = true
            scoStarted = true
        } catch (_: Throwable) {}
    }

    private fun stopSco() {
        if (!scoStarted) return
        // Cleared before the calls, so SCO counts as stopped even if they throw.
        scoStarted = false
        try {
            @Suppress("DEPRECATION")
            am?.isBluetoothScoOn = false;
            @Suppress("DEPRECATION")
            am?.stopBluetoothSco()
        } catch (_: Throwable) {}
    }

    private companion object {
        /** Частные выходы в порядке предпочтения, когда динамик не нужен; трубка — последней. */
        val PRIVATE_OUTPUTS = listOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        )
        /**
         * Every private output except the earpiece counts as a headset.
         */
        val HEADSETS = PRIVATE_OUTPUTS - AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
    }
}
