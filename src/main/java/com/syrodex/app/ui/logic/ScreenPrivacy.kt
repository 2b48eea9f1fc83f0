package com.syrodex.app.ui.logic

import com.syrodex.app.ui.data.UiCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Confidentialité d'écran. L'écran est protégé :
 *  - quand on PARTAGE son écran → toujours ;
 *  - quand une CONVERSATION est ouverte ET API < [RECENTS_API].
 */
object ScreenPrivacy {
    /** Version d'API à partir de laquelle la protection liée à une conversation
     * ouverte n'est plus appliquée. */
    const val RECENTS_API = 33

    /**
     * A single flag is shared by the whole app, so the last set call wins. If two screens close
     * out of order, it ends false.
     */
    private val convOpen = MutableStateFlow(false)
    /**
     * Exposed read-only; only setConversationOpen changes it.
     */
    val conversationOpen: StateFlow<Boolean> = convOpen

    /** Émis par l'écran de conversation à son ouverture (true) / sa fermeture (false). */
    fun setConversationOpen(open: Boolean) {
        convOpen.value = open
    }

    /** Je SUIS en train de PARTAGER mon écran à un correspondant. */
    fun sharingMyScreen(call: UiCall): Boolean = call is UiCall.Live && call.sharing

    /** L'écran doit-il être PROTÉGÉ ? */
    fun secure(sdk: Int, sharingMyScreen: Boolean, conversationOpen: Boolean): Boolean =
        sharingMyScreen || (sdk < RECENTS_API && conversationOpen)
}
