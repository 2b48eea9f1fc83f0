package com.syrodex.app.ui.common

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle

/**
 * Copie [text] dans le presse-papiers. [sensitive] le marque secret (pas d'aperçu affiché par le
 * système). Retourne false si la copie a échoué.
 */
fun copyText(context: Context, label: String, text: String, sensitive: Boolean = false): Boolean = runCatching {
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return false
    val clip = ClipData.newPlainText(label, text)
    if (sensitive) {
        clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
    }
    cm.setPrimaryClip(clip)
    true
}.getOrDefault(false)
