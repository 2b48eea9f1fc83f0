/*
 * Draws the full-screen call UI from the backend's call state. A one-second clock drives the
 * status line. The header shows the avatar, title and status, then the group-call join bar for
 * live group calls, then the participant grid, then the controls. The grid lays out peers plus an
 * optional local tile with CallGrid sizes. Each tile shows backend-provided video or an avatar.
 * The controls depend on state: decline and accept while ringing, and mute, camera, flip, speaker,
 * screen share and hang up while live. Camera use is routed through the media gate before the
 * backend is asked to act.
 */
package com.syrodex.app.ui.screens

import android.app.Activity
import android.media.projection.MediaProjectionManager
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.syrodex.app.ui.CallOverlay
import com.syrodex.app.ui.LocalBackend
import com.syrodex.app.ui.common.Avatar
import com.syrodex.app.ui.common.AvatarKind
import com.syrodex.app.ui.common.KIcons
import com.syrodex.app.ui.common.rememberMediaGate
import com.syrodex.app.ui.data.UiCall
import com.syrodex.app.ui.data.UiCallPeer
import com.syrodex.app.ui.logic.CallBar
import com.syrodex.app.ui.logic.CallRouting
import com.syrodex.app.ui.logic.UiRules
import kotlinx.coroutines.delay

/**
 * Fixed dark colours: CallBg for the whole screen and for selected button icons, TileBg behind
 * each participant tile.
 */
private val CallBg = Color(0xFF1C1C1E)
private val TileBg = Color(0xFF2C2C2E)

/**
 * The full-screen call: header (avatar, title, status), the participant grid of a live call, and
 * the controls (accept/decline while ringing; mute, camera, flip, speaker, share, hang up live).
 * The screen is kept on while shown.
 */
@Composable
fun CallScreen() {
    val backend = LocalBackend.current
    val c by backend.call.collectAsState()
    val view = LocalView.current
    // keepScreenOn is set when the view enters; the disposal handler is whatever
    // KeepScreenOnEffect(view) returns.
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnEffect(view)
    }
    // now refreshes every second, which recomposes the header so UiRules.callStatus can show a
    // time-based status.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(1_000L); now = System.currentTimeMillis() } }
    val call = c
    Box(Modifier.fillMaxSize().background(CallBg)) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The minimize button appears only when CallBar.canMinimize allows it; the row is
                // otherwise empty but still occupies its place.
                if (CallBar.canMinimize(call)) IconButton(onClick = { CallOverlay.minimize() }, content = reduceCallIconLambda)
            }
            CallHeader(call, now)
            // The join bar is offered only for live group calls that have a group id, and only
            // when an offer is currently remembered for that group.
            if (call is UiCall.Live && call.group && call.groupId != null) {
                val offer = rememberGroupCallOffer(call.groupId, true)
                val join = rememberGroupCallJoin()
                if (offer != null) GroupCallBar(offer, { join(offer) }, onDark = true)
            }
            // The weighted box takes all height between header and controls; it stays empty unless
            // the call is live.
            Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp)) {
                if (call is UiCall.Live) CallTilesGrid(call)
            }
            CallControls(call)
        }
    }
}

@Composable
private fun CallHeader(call: UiCall, now: Long) {
    // Only ringing and live calls have a title; other states give an empty title, which hides the
    // title text below.
    val title = when (call) {
        is UiCall.Ringing -> call.title
        is UiCall.Live -> call.title
        else -> ""
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // For a group header, h.id is passed as groupId; otherwise it is passed as peerId. No
        // avatar or spacer is drawn when headerAvatar returns null.
        CallTiles.headerAvatar(call)?.let { h ->
            Avatar(
                title, if (h.group) AvatarKind.GROUP else AvatarKind.PERSON, 72.dp,
                peerId = h.id.takeIf { !h.group }, groupId = h.id.takeIf { h.group },
            )
            Spacer(Modifier.size(10.dp))
        }
        if (title.isNotEmpty()) {
            Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(
            UiRules.callStatus(call, now),
            color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/** Peers, then the local tile when the camera is on or the screen is shared, laid out by [CallGrid]. */
@Composable
private fun CallTilesGrid(c: UiCall.Live) {
    // The tile count is the peers plus one when the local tile is shown. With zero tiles, nothing
    // is laid out.
    val local = CallTiles.showLocalDuo(c)
    val count = c.peers.size + if (local) 1 else 0
    if (count == 0) return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // CallGrid receives the count and the available size in dp and returns the columns, tile
        // size and avatar size.
        val layout = CallGrid.grid(count, maxWidth.value, maxHeight.value)
        // The local tile is appended as a null entry at the end, so it always comes last in the
        // grid.
        val tiles: List<UiCallPeer?> = c.peers + if (local) listOf(null) else emptyList()
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(CallGrid.GAP.dp, Alignment.CenterVertically)) {
            // Tiles are cut into rows of layout.columns, and each row is centred. For example, 5
            // tiles in 3 columns give a full row of 3 and a centred row of 2.
            tiles.chunked(layout.columns).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CallGrid.GAP.dp, Alignment.CenterHorizontally)) {
                    row.forEach { p ->
                        val tile = Modifier.size(layout.tileWidth.dp, layout.tileHeight.dp)
                            .clip(RoundedCornerShape(12.dp)).background(TileBg)
                        // A null entry is the local tile; every other entry is a remote peer.
                        if (p == null) LocalTile(c, tile, layout.avatar) else PeerTile(c, p, tile, layout.avatar)
                    }
                }
            }
        }
    }
}

@Composable
private fun PeerTile(c: UiCall.Live, p: UiCallPeer, modifier: Modifier, avatar: Float) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // Video is shown only when CallTiles.peerVideo allows it for this peer and call; otherwise
        // an avatar of the computed size is shown.
        if (CallTiles.peerVideo(p, c.video)) VideoView(p.id, Modifier.fillMaxSize())
        else Avatar(p.name, AvatarKind.PERSON, avatar.dp, peerId = CallTiles.tileUserId(c, p.id))
        Column(Modifier.align(Alignment.BottomStart).padding(6.dp)) {
            Text(p.name, color = Color.White, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The state line is drawn only when UiRules.callTileState returns a non-empty string.
            val state = UiRules.callTileState(p)
            if (state.isNotEmpty()) Text(state, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun LocalTile(c: UiCall.Live, modifier: Modifier, avatar: Float) {
    // The local tile is outlined in translucent white to tell it apart from peer tiles. Its
    // content is a note, the local video preview, or an avatar, as CallTiles.local decides.
    Box(modifier.border(CallTiles.outlineDp(false).dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
        when (CallTiles.local(c)) {
            CallTiles.Local.NOTE -> BoxWithConstraints(Modifier.fillMaxSize(), content = boxWithConstraintsLambda)
            CallTiles.Local.VIDEO -> VideoView(null, Modifier.fillMaxSize())
            CallTiles.Local.AVATAR -> Avatar("Moi", AvatarKind.PERSON, avatar.dp)
        }
    }
}

/** A video host view from the backend ([peerId] null: the local preview), released on dispose. */
@Composable
private fun VideoView(peerId: String?, modifier: Modifier) {
    val backend = LocalBackend.current
    // The factory falls back to a plain View when the backend gives no video view; onRelease hands
    // whichever view was created back to the backend.
    AndroidView(
        factory = { ctx -> backend.createVideoView(ctx, peerId) ?: View(ctx) },
        modifier = modifier,
        onRelease = { backend.releaseVideoView(it) },
    )
}

@Composable
private fun CallControls(call: UiCall) {
    val backend = LocalBackend.current
    val speakerOn by backend.speakerOn.collectAsState()
    val gate = rememberMediaGate()
    val context = LocalContext.current
    // The screen-capture result starts sharing only on RESULT_OK with intent data; a refusal does
    // nothing.
    val share = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == Activity.RESULT_OK && data != null) backend.startScreenShare(data)
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (call) {
            is UiCall.Ringing -> {
                CallButton(KIcons.Hangup, "Refuser", Color(0xFFFF3B30)) { backend.declineCall() }
                // Accept is hidden once accepting starts, so a second tap cannot accept twice.
                if (!call.accepting) {
                    CallButton(if (call.video) KIcons.video else KIcons.phone, "Répondre", Color(0xFF34C759)) {
                        // Accepting goes through the media gate with the call's video flag before
                        // backend.acceptCall runs.
                        gate(call.video) { backend.acceptCall() }
                    }
                }
            }
            is UiCall.Live -> {
                CallButton(if (call.muted) KIcons.MicOff else KIcons.Mic, UiRules.micButtonLabel(call.muted)) { backend.toggleMute() }
                // Turning the camera off calls the backend directly; turning it on first passes
                // the media gate with video requested. CallTiles.cameraEnabled can disable the
                // button.
                CallButton(if (call.cameraOn) KIcons.video else KIcons.CamOff, CallTiles.cameraLabel(call.cameraOn), enabled = CallTiles.cameraEnabled(call)) {
                    if (call.cameraOn) backend.toggleCamera() else gate(true) { backend.toggleCamera() }
                }
                if (CallTiles.flip(call)) CallButton(KIcons.Flip, "Changer de caméra") { backend.switchCamera() }
                // The speaker button appears only when CallRouting.speakerButton allows it. It
                // shows as selected while speakerOn is true and toggles that value on tap.
                if (CallRouting.speakerButton(call)) {
                    CallButton(KIcons.Speaker, if (speakerOn) "Couper le haut-parleur" else "Haut-parleur", selected = speakerOn) {
                        backend.setSpeaker(!speakerOn)
                    }
                }
                // The button stays enabled while sharing so it can stop sharing, and is disabled
                // only while a share request is pending and not yet sharing.
                CallButton(KIcons.screen, if (call.sharing) "Arrêter le partage d’écran" else "Partager l’écran", selected = call.sharing, enabled = !call.sharePending || call.sharing) {
                    if (call.sharing) backend.stopScreenShare()
                    else runCatching {
                        // Any exception while building or launching the capture intent is caught
                        // by runCatching, so the tap then has no effect.
                        val pm = context.getSystemService(MediaProjectionManager::class.java)
                        share.launch(pm!!.createScreenCaptureIntent())
                    }
                }
                CallButton(KIcons.Hangup, "Raccrocher", Color(0xFFFF3B30)) { backend.hangUp() }
            }
            else -> {}
        }
    }
}

@Composable
private fun CallButton(
    icon: ImageVector,
    label: String,
    color: Color = Color.White.copy(alpha = 0.16f),
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A selected button swaps to a white background with CallBg-coloured content; otherwise it
    // uses the given colour with white content.
    FilledIconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(56.dp),
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = if (selected) Color.White else color,
            contentColor = if (selected) CallBg else Color.White,
        ),
    ) { Icon(icon, label, Modifier.size(26.dp)) }
}
