/*
 * Lets the user choose an ephemeral-message timer through a chain of suspending dialogs. pickTimer
 * normalizes the current timer and builds one choice list from it. "off" returns at once, and a
 * fixed send step is decoded from its value. "read" and "custom" hand off to a second dialog. Any
 * cancelled dialog returns null, so callers can tell cancelling apart from Timer.OFF.
 */
package com.syrodex.app.ui.common

import com.syrodex.app.contract.Timer
import com.syrodex.app.ui.logic.UiFormat

/**
 * Feuille de choix de la durée des messages éphémères.
 */

private const val DESC_SEND =
    "Les messages s’effacent tout seuls des deux côtés, sans laisser de trace."

private const val DESC_READ =
    "Le compte à rebours démarre quand le message est affiché chez le destinataire."

/** Choisit une durée. `null` = annulé. */
suspend fun pickTimer(dialogs: Dialogs, current: Timer?, title: String = "Messages éphémères"): Timer? {
    // normalizeTimer may return null, so falling back to OFF ensures the selection checks below
    // always have a mode and seconds to compare.
    val cur = UiFormat.normalizeTimer(current, Timer.OFF) ?: Timer.OFF
    // Durée d'envoi hors des paliers proposés.
    val customActive = cur.mode == "send" && cur.seconds !in UiFormat.SEND_CHOICES

    val options = buildList<Dialogs.Choice<String>> {
        add(Dialogs.Choice("Désactivé", "off", selected = cur.mode == "off"))
        add(
            Dialogs.Choice(
                when {
                    cur.mode == "read" -> UiFormat.timerLabel(cur)
                    else -> "Après lecture…"
                },
                "read",
                selected = cur.mode == "read",
            ),
        )
        // Each fixed step gets the value "s" plus its seconds, for example 3600 becomes "s3600",
        // so it cannot collide with "off", "read" or "custom". The branch at the end strips the
        // prefix again.
        for (s in UiFormat.SEND_CHOICES) {
            add(Dialogs.Choice(UiFormat.fmtSeconds(s), "s$s", selected = cur.mode == "send" && cur.seconds == s))
        }
        add(
            Dialogs.Choice(
                label = if (customActive) "Personnalisé · ${UiFormat.fmtSeconds(cur.seconds)}" else "Personnalisé…",
                value = "custom",
                selected = customActive,
            ),
        )
    }

    val choice = dialogs.choose(
        title = title,
        choices = options,
        message = DESC_SEND,
    ) ?: return null

    return when {
        choice == "off" -> Timer.OFF
        choice == "read" -> pickRead(dialogs, cur)
        choice == "custom" -> pickCustom(dialogs, cur)
        // The parsed step still goes through normalizeTimer, so this branch can also return null.
        choice.startsWith("s") -> UiFormat.normalizeTimer(Timer("send", choice.substring(1).toInt()))
        else -> null
    }
}

/** Sous-parcours « Après lecture ». */
private suspend fun pickRead(dialogs: Dialogs, cur: Timer): Timer? {
    val choice = dialogs.choose(
        title = "Après lecture",
        choices = UiFormat.READ_CHOICES.map { s ->
            Dialogs.Choice("${UiFormat.fmtSeconds(s)} après lecture", s, selected = cur.mode == "read" && cur.seconds == s)
        },
        message = DESC_READ,
    ) ?: return null
    return UiFormat.normalizeTimer(Timer("read", choice))
}

/** Sous-parcours « Durée personnalisée », en jours. */
private suspend fun pickCustom(dialogs: Dialogs, cur: Timer): Timer? {
    // The field is prefilled only for a send duration made of whole days. For example, 172800
    // seconds gives "2", and any other duration leaves the field empty.
    val initial = if (cur.mode == "send" && cur.seconds % 86400 == 0) {
        "${cur.seconds / 86400}"
    } else {
        ""
    }
    val days = dialogs.prompt(
        title = "Durée personnalisée",
        label = "Nombre de jours (1 à 365)",
        initial = initial,
        placeholder = "30",
        number = true,
        confirmLabel = "Appliquer",
        validate = { v -> if (UiFormat.customDays(v) != null) null else "Indiquez un nombre entier entre 1 et 365." },
    ) ?: return null
    // The same customDays check used by validate turns the entered text into the resulting timer.
    return UiFormat.customDays(days)
}
