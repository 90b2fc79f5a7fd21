package com.pelnorio.store.ui.web

import android.net.Uri
import androidx.lifecycle.ViewModel

/**
 * The page a WebFragment shows and the script injected into it.
 */
class WebViewModel : ViewModel() {
    var uri: Uri? = null
        private set
    var scriptName: String? = null

    fun setUri(uri: Uri) {
        this.uri = uri
    }
}
