package com.syrodex.app.calls

import org.webrtc.FrameCryptor
import org.webrtc.FrameCryptorAlgorithm
import org.webrtc.FrameCryptorFactory
import org.webrtc.FrameCryptorKeyProvider
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender

/**
 * Chiffrement des trames d'une connexion (AES-GCM natif de libwebrtc) avec la clé de 32 octets de
 * l'appel : un cryptor par sender local et par récepteur. [onState] reçoit les états par nom
 * (ok, missingKey, encryptionFailed, decryptionFailed, internalError…).
 */
class FrameE2eV2(
    private val factory: PeerConnectionFactory,
    key: ByteArray,
    private val onState: (String) -> Unit,
) {
    private val keys: FrameCryptorKeyProvider = FrameCryptorFactory.createFrameCryptorKeyProvider(
        true, SALT, 0, ByteArray(0), -1, 1, true,
    ).also {
        if (!it.setSharedKey(0, key.copyOf())) { it.dispose(); throw CallError("no_e2e", "clé de trames refusée") }
    }
    private val cryptors = ArrayList<FrameCryptor>()
    private var disposed = false

    private val observer = FrameCryptor.Observer { _, state -> onState(nameOf(state)) }

    @Synchronized
    fun protectSender(sender: RtpSender) {
        if (disposed) throw CallError("closed", "connexion fermée")
        add(FrameCryptorFactory.createFrameCryptorForRtpSender(factory, sender, "local", FrameCryptorAlgorithm.AES_GCM, keys))
    }

    @Synchronized
    fun protectReceiver(receiver: RtpReceiver) {
        if (disposed) throw CallError("closed", "connexion fermée")
        add(FrameCryptorFactory.createFrameCryptorForRtpReceiver(factory, receiver, "remote", FrameCryptorAlgorithm.AES_GCM, keys))
    }

    private fun add(c: FrameCryptor?) {
        c ?: throw CallError("no_e2e", "chiffrement des trames indisponible")
        c.setObserver(observer)
        c.setKeyIndex(0)
        c.setEnabled(true)
        cryptors.add(c)
    }

    @Synchronized
    fun dispose() {
        if (disposed) return
        disposed = true
        cryptors.forEach { runCatching { it.setEnabled(false) }; runCatching { it.dispose() } }
        cryptors.clear()
        runCatching { keys.dispose() }
    }

    private companion object {
        val SALT = "syrodex-frames".toByteArray()

        fun nameOf(s: FrameCryptor.FrameCryptionState): String = when (s) {
            FrameCryptor.FrameCryptionState.NEW -> "new"
            FrameCryptor.FrameCryptionState.OK -> "ok"
            FrameCryptor.FrameCryptionState.ENCRYPTIONFAILED -> "encryptionFailed"
            FrameCryptor.FrameCryptionState.DECRYPTIONFAILED -> "decryptionFailed"
            FrameCryptor.FrameCryptionState.MISSINGKEY -> "missingKey"
            FrameCryptor.FrameCryptionState.KEYRATCHETED -> "keyRatcheted"
            FrameCryptor.FrameCryptionState.INTERNALERROR -> "internalError"
        }
    }
}
