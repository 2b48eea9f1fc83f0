package com.syrodex.app.ui.data

import com.syrodex.app.contract.VpnStatus

internal class VpnCombiner {
    /**
     * The status's own exit wins; selectedExit is used only when exit is null.
     */
    suspend operator fun invoke(status: VpnStatus, selectedExit: String): UiVpn = UiVpn(
        state = status.state,
        exit = status.exit ?: selectedExit,
        message = status.message,
        since = status.since,
        ipAfter = status.ipAfter,
    )
}
