/*
 * Shows a group or channel avatar and, when editing is allowed, lets the user open a photo menu.
 * Which image appears depends on the collected ProfilePhotos avatar state, so a change in that
 * state can swap the photo and the fallback on recomposition. ProfilePhotos supplies the cache key
 * for the group, and the remembered photo menu supplies the click callback.
 */
package com.syrodex.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.syrodex.app.profile.ProfilePhotos
import com.syrodex.app.ui.common.Avatar
import com.syrodex.app.ui.common.AvatarKind
import com.syrodex.app.ui.common.KIcons

/** Avatar de groupe ou de canal : photo personnalisée si elle est en cache,
 *  sinon l'avatar par défaut. Si [canEdit], un clic ouvre le menu photo et un
 *  badge est affiché en bas à droite. Le `target` est mémoïsé tant que
 *  (groupId, channel) ne changent pas. */
@Composable
fun GroupHeroAvatar(
    groupId: String?, name: String?, channel: Boolean,
    size: Dp, canEdit: Boolean,
) {
    val kind = if (channel) AvatarKind.CHANNEL else AvatarKind.GROUP
    // Without a group id there is no cache key or photo target, so only the default avatar is
    // drawn, with no click handler or badge.
    if (groupId == null) { Avatar(name, kind, size); return }
    val what = if (channel) "du canal" else "du groupe"
    val target = remember(groupId, channel) { PhotoTarget.Group(groupId, channel) }
    val onPick = rememberPhotoMenu(
        target = target,
        canEdit = { ProfilePhotos.canEditGroupPhoto(groupId) },
    )
    val cacheKey = ProfilePhotos.groupKey(groupId)
    val avatars by ProfilePhotos.avatars.collectAsState()
    // The photo is chosen only when the group's cache key is present in the collected avatars, and
    // this check runs again on each recomposition.
    val hasPhoto = cacheKey in avatars
    Box {
        Box(
            Modifier.size(size).clip(CircleShape)
                .then(if (canEdit) Modifier.clickable(
                    role = Role.Button,
                    onClickLabel = "Changer la photo $what",
                    onClick = { onPick() },
                ) else Modifier)
                .semantics { contentDescription = "Photo $what" },
            contentAlignment = Alignment.Center,
        ) {
            // The fallback passes groupId as its key.
            if (hasPhoto) ProfileBigMedia(cacheKey, Modifier.fillMaxSize())
            else Avatar(name, kind, size, key = groupId)
        }
        // The badge sits in the outer Box, so it overlaps the lower-right corner without being cut
        // by the circular clip of the inner Box.
        if (canEdit) {
            Box(
                Modifier.align(Alignment.BottomEnd).size(28.dp)
                    .shadow(2.dp, CircleShape).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface),
                contentAlignment = Alignment.Center,
            ) { Icon(KIcons.video, null, Modifier.size(16.dp), MaterialTheme.colorScheme.primary) }
        }
    }
}
