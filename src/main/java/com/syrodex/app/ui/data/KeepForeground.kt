package com.syrodex.app.ui.data

// The trigger value only re-emits the current flag; its content is not used.
internal suspend fun keepForeground(value: Boolean, @Suppress("UNUSED_PARAMETER") trigger: Int): Boolean {
    // Returns the flag unchanged, so the result always equals value.
    return value
}
