/*
 * Tells apart avatars for a person, a group or a channel.
 */
package com.syrodex.app.ui.common

enum class AvatarKind { PERSON, GROUP, CHANNEL }
