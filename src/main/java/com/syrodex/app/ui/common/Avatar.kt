package com.syrodex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Teintes des avatars par défaut ; la teinte suit l'identifiant, pas le nom affiché. */
private val AVATAR_TINTS = listOf(
    Color(0xFF0071E3), Color(0xFF34C759), Color(0xFFFF9F0A), Color(0xFFAF52DE),
    Color(0xFFFF375F), Color(0xFF5AC8FA), Color(0xFF5856D6), Color(0xFFA2845E),
)

/** "dm" → personne, "channel" → canal, tout autre type → groupe. */
fun String.avatarKindOf(): AvatarKind = when (this) {
    "dm" -> AvatarKind.PERSON
    "channel" -> AvatarKind.CHANNEL
    else -> AvatarKind.GROUP
}

/**
 * Avatar rond par défaut : initiale du nom pour une personne, pictogramme pour un groupe ou un
 * canal. La couleur est tirée de [peerId], [groupId] ou [key] (le nom à défaut), pour qu'un même
 * contact garde sa couleur quand il change de nom.
 */
@Composable
fun Avatar(
    name: String?,
    kind: AvatarKind = AvatarKind.PERSON,
    size: Dp = 44.dp,
    peerId: String? = null,
    groupId: String? = null,
    key: String? = null,
) {
    val seed = peerId ?: groupId ?: key ?: name.orEmpty()
    val tint = AVATAR_TINTS[Math.floorMod(seed.hashCode(), AVATAR_TINTS.size)]
    Box(
        Modifier.size(size).clip(CircleShape).background(tint),
        contentAlignment = Alignment.Center,
    ) {
        when (kind) {
            AvatarKind.PERSON -> Text(
                name?.trim()?.firstOrNull()?.uppercase() ?: "?",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = (size.value * 0.42f).sp,
            )
            AvatarKind.GROUP -> Icon(KIcons.Group, null, Modifier.size(size * 0.5f), Color.White)
            AvatarKind.CHANNEL -> Icon(KIcons.Hash, null, Modifier.size(size * 0.5f), Color.White)
        }
    }
}
