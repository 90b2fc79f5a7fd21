package com.pelnorio.store.utils

interface IOnBackPressed {
    /**
     * True when the back press was used here, so the activity does not handle it.
     */
    fun onBackPressed(): Boolean
}
