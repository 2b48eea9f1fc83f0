/*
 * Saves the message-sound setting as "1" or "0" under msgSound and discards any storage error.
 */
package com.syrodex.app.ui.data

import com.syrodex.app.core.SecureStore

internal suspend fun setMessageSound(on: Boolean) {
    runCatching { SecureStore.set("msgSound", if (on) "1" else "0") }
}
