/*
 * Builds the single AppViewModel type from a shared AppContainer whenever ViewModelProvider asks
 * for it.
 */
package ru.gartania.app.presentation.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.gartania.app.data.AppContainer

class AppViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also matches any supertype of AppViewModel, such as ViewModel itself.
        if (modelClass.isAssignableFrom(AppViewModel::class.java)) {
            return AppViewModel(container) as T
        }
        // Any other class throws IllegalStateException.
        error("Unknown ViewModel")
    }
}
