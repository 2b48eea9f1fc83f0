/*
 * Each call renders the conversation at index i as a ConvoRow whose click passes that entry, with
 * the shared nav, scope, backend and toaster, to openEntry.
 */
package com.syrodex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.syrodex.app.contract.Conversation
import com.syrodex.app.ui.Nav
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.data.UiBackend

import kotlinx.coroutines.CoroutineScope

/** Row content for the conversation list: tapping a row opens its conversation. */
class ConvoItemContent(
  private val items: List<Conversation>,
  private val nav: Nav,
  private val scope: CoroutineScope,
  private val backend: UiBackend,
  private val toaster: Toaster,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable override fun invoke(itemScope: LazyItemScope, i: Int) {
    // i must be a valid index into items, or this lookup throws.
    val e = items[i]
    ConvoRow(e) { openEntry(nav, scope, backend, toaster, e) }
  }
}
