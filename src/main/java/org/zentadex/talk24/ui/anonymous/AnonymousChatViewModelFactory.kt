/*
 * Builds AnonymousChatViewModel with the application context and the shared XmppManager.
 */
package org.zentadex.talk24.ui.anonymous

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.zentadex.talk24.data.XmppManager

/** Simple factory to construct [AnonymousChatViewModel] with required deps. */
class AnonymousChatViewModelFactory(
  private val context: Context,
  private val xmppManager: XmppManager,
) : ViewModelProvider.Factory {
  /**
   * modelClass is ignored, so this factory suits only AnonymousChatViewModel requests.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    return AnonymousChatViewModel(context.applicationContext, xmppManager) as T
  }
}
