package com.syrodex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.syrodex.app.ui.Nav
import com.syrodex.app.ui.common.Toaster
import com.syrodex.app.ui.data.UiBackend
import com.syrodex.app.ui.logic.RemoteSearch
import com.syrodex.app.ui.logic.SearchArm

import kotlinx.coroutines.CoroutineScope

/** Row content for the search results: entries with a conversation show as a conversation row, the others as a
 *  person row; tapping either opens the item. */
class ItemContent(
  private val items: List<Item>,
  private val arm: SearchArm,
  private val nav: Nav,
  private val scope: CoroutineScope,
  private val backend: UiBackend,
  private val toaster: Toaster,
  private val query: MutableState<String>,
  private val remote: MutableState<RemoteSearch?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable override fun invoke(itemScope: LazyItemScope, i: Int) {
    // i must be a valid index into items, else this throws.
    val e = items[i]
    // Only e.conv decides the row type. Both branches pass the same arguments to openItem, so a
    // tap acts the same and only the row's look differs.
    when (val c = e.conv) {
      null -> PersonRow(e.name, e.handle, { openItem(scope, arm, query, remote, nav, backend, toaster, e) }, e.userId)
      else -> ConvoRow(c) { openItem(scope, arm, query, remote, nav, backend, toaster, e) }
    }
  }
}
