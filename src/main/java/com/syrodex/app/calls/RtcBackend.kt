package com.syrodex.app.calls

/**
 * The native media factory: opens local media and screen capture, and builds
 * peer connections.
 */
interface RtcBackend {
    /** Opens the local media. [onCameraError] receives camera error reasons.
     *  The default ignores it and opens the media without it. */
    suspend fun openMedia(video: Boolean, onCameraError: (reason: String) -> Unit): LocalMedia =
        openMedia(video)

    /**
     * The callback overload delegates here, so camera errors go unreported unless an
     * implementation overrides it.
     */
    suspend fun openMedia(video: Boolean): LocalMedia

    /** Opens the camera for [media]. The default throws [CallError]. */
    suspend fun openCamera(media: LocalMedia, onCameraError: (reason: String) -> Unit): VideoFeed? =
        throw CallError("media", "caméra indisponible")

    /** Whether the media source can be built for this call. Default true. */
    fun mediaAllowed(video: Boolean): Boolean = true

    /** Starts screen capture. [onEnded] fires when the capture ends. */
    suspend fun openScreen(token: Any, onEnded: () -> Unit): ScreenMedia?

    /** [receiveVideo] asks the peer to receive remote video; the default
     *  ignores it. */
    fun createPeer(
        servers: List<IceServerSpec>, key: ByteArray, media: LocalMedia, listener: PeerListener,
        receiveVideo: Boolean,
    ): RtcPeer = createPeer(servers, key, media, listener)

    /**
     * The receiveVideo overload delegates here, so that flag is ignored unless an implementation
     * overrides it.
     */
    fun createPeer(
        servers: List<IceServerSpec>,
        key: ByteArray,
        media: LocalMedia,
        listener: PeerListener,
    ): RtcPeer

    /** True when this backend reports audio levels ([RtcPeer.audioStats]).
     *  Default false. */
    val audioLevels: Boolean get() = false
}
