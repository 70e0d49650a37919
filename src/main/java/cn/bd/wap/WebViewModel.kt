/*
 * Holds the current URL in Compose state, so composables reading currentUrl recompose whenever
 * updateUrl replaces it.
 */
package cn.bd.wap

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

class WebViewModel : ViewModel() {
    private val currentUrlState = mutableStateOf<String?>(null)
    var currentUrl: String?
        get() = this.currentUrlState.value
        private set(value) {
            this.currentUrlState.value = value
        }

    fun updateUrl(newUrl: String?) {
        this.currentUrl = newUrl
    }

}
