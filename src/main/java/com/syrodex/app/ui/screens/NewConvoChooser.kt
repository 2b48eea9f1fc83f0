package com.syrodex.app.ui.screens

import com.syrodex.app.ui.Nav
import com.syrodex.app.ui.Route
import com.syrodex.app.ui.common.Dialogs
import com.syrodex.app.ui.common.KIcons

// The "Nouveau" chooser: asks which kind of conversation to create and opens NewConvo(kind).

class NewConvoChooser(
  private val dialogs: Dialogs,
  private val nav: Nav,
) {
  suspend operator fun invoke() {
    // The Choice value is the chosen kind; a dismissed dialog yields null and opens nothing.
    val choices = listOf(
      Dialogs.Choice("Nouveau message", "dm", KIcons.chat),
      Dialogs.Choice("Nouveau groupe", "group", KIcons.group),
      Dialogs.Choice("Nouveau canal", "channel", KIcons.hash),
    )
    // Suspends until the dialog closes, so the route opens only after the user has picked one of
    // the three choices.
    val kind = dialogs.choose("Nouveau", choices)
    if (kind != null) {
      nav.open(Route.NewConvo(kind))
    }
  }
}
