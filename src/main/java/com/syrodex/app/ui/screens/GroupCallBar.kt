package com.syrodex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.syrodex.app.ui.CallOverlay
import com.syrodex.app.ui.LocalBackend
import com.syrodex.app.ui.common.Avatar
import com.syrodex.app.ui.common.AvatarKind
import com.syrodex.app.ui.common.KIcons
import com.syrodex.app.ui.common.rememberMediaGate
import com.syrodex.app.ui.data.CallPorts
import com.syrodex.app.ui.data.GroupCallBars
import com.syrodex.app.ui.theme.K

/**
 * Compact bar offering to join an ongoing group call: a single live-region
 * row with the group avatar, a call icon (phone / video), the offer text and
 * a JOIN button.
 */
@Composable
fun GroupCallBar(offer: GroupCallBars.Offer, onJoin: () -> Unit, modifier: Modifier = Modifier, onDark: Boolean = false) {
    // On a dark background the bar uses a translucent white fill and border
    // with white text; otherwise it is tinted with the success color.
    val bg = if (onDark) Color(0x33FFFFFF.toInt()) else K.colors.success.copy(alpha = 0.12f)
    // Alpha 0x55 is 85/255 ≈ 33%, stronger than the 0x33 (51/255 = 20%) fill.
    val border = if (onDark) Color(0x55FFFFFF) else K.colors.success.copy(alpha = 0.5f)
    val fg = if (onDark) Color.White else MaterialTheme.colorScheme.onSurface
    val groups = LocalBackend.current.groups.collectAsState().value
    // The group may be missing from the list; the avatar then gets a null name but still the
    // groupId.
    val group = groups.firstOrNull { it.id == offer.groupId }
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(bg)
            .border(0.5.dp, border, MaterialTheme.shapes.medium)
            // Polite live region so changes to the bar are announced.
            .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(group?.name, AvatarKind.GROUP, size = 28.dp, groupId = offer.groupId)
        Spacer(Modifier.width(8.dp))
        // Video icon for video calls, phone icon for voice calls.
        Icon(
            if (offer.video) KIcons.video else KIcons.phone, null,
            modifier = Modifier.size(20.dp),
            tint = if (onDark) Color.White else K.colors.success
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text all leftover width, so the JOIN button stays at the row's end.
        Text(GroupCallBars.text(offer), Modifier.weight(1f), color = fg, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = onJoin,
            shape = MaterialTheme.shapes.medium,
            contentPadding = PaddingValues(horizontal = 12.dp)
        ) { Text("JOIN") }
    }
}

/**
 * Build the JOIN action for a group-call offer: passes the offer through the
 * media gate, then installs the call overlay and joins the group call (or the
 * other group call).
 */
@Composable
fun rememberGroupCallJoin(): (GroupCallBars.Offer) -> Unit {
    val backend = LocalBackend.current
    val gate = rememberMediaGate()
    // Keyed on backend and gate, so the lambda is rebuilt only when either changes; the port is
    // looked up at tap time, not captured.
    return remember(backend, gate) {
        { o: GroupCallBars.Offer ->
            gate(o.video) {
                // Join only when the call service is linked.
                CallPorts.port.value?.let { cp ->
                    CallOverlay.beforeStart(backend.call.value)
                    // For the other group call, the offer's groupId is not passed; the call port
                    // picks the target.
                    if (o.other) cp.joinOtherGroupCall() else cp.joinGroupCall(o.groupId)
                }
            }
        }
    }
}

/**
 * The group-call offer for a conversation, built from the current call, the
 * ongoing group calls and the "other group call" of the call service.
 */
@Composable
fun rememberGroupCallOffer(groupId: String?, isGroup: Boolean): GroupCallBars.Offer? {
    // The offer is recomputed whenever the call, port, ongoing calls or other call change.
    val call = LocalBackend.current.call.collectAsState().value
    val cp = CallPorts.port.collectAsState().value
    // With no call port linked, a fixed fallback flow is collected, so collectAsState runs on
    // every composition and the offer still gets an empty value.
    val ongoing = (cp?.ongoingGroupCalls ?: CallPorts.NO_ONGOING).collectAsState().value
    val other = (cp?.otherGroupCall ?: CallPorts.NO_OTHER).collectAsState().value
    return GroupCallBars.offer(
        groupId,
        isGroup,
        GroupCallBars.callActive(call),
        ongoing,
        other
    )
}
