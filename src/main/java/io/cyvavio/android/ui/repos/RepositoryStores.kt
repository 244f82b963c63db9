package io.cyvavio.android.ui.repos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * The view models of the repository open in the detail pane, in a store of that repository's own;
 * opening another clears the one before.
 */
internal class RepositoryStores : ViewModel() {
    private var slug: String? = null
    private var store = ViewModelStore()

    fun owner(slug: String): ViewModelStoreOwner {
        if (slug != this.slug) {
            store.clear()
            store = ViewModelStore()
            this.slug = slug
        }
        val current = store
        return object : ViewModelStoreOwner {
            override val viewModelStore = current
        }
    }

    override fun onCleared() = store.clear()
}
