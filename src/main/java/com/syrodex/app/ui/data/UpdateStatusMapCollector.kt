package com.syrodex.app.ui.data

import com.syrodex.app.contract.UpdateStatus

/** Maps an [UpdateStatus] for the screens; [current] is the backend's version. */
fun UpdateStatus.toUiUpdate(current: String): UiUpdate =
    // Null percent becomes 0; null current falls back to the backend's current version.
    UiUpdate(
        state,
        version,
        percent ?: 0,
        message,
        this.current ?: current,
    )
