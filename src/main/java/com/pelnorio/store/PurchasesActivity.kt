/*
 * Web screen for purchases that routes the back key and the toolbar home button to the current web
 * fragment first.
 */
package com.pelnorio.store

import android.net.Uri
import android.view.MenuItem

import com.pelnorio.store.ui.web.WebFragment

class PurchasesActivity : WebActivity() {

    override fun onBackPressed() {
        if (backOnCurrentFragment()) {
            super.onBackPressed()
        }
    }

    /**
     * True only when a fragment exists and its onBackPressed returns false. With no fragment it is
     * false, so back goes nowhere and home is swallowed.
     */
    private fun backOnCurrentFragment() : Boolean {
        if (currentFragment() != null && !currentFragment()!!.onBackPressed()) {
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            if (!backOnCurrentFragment()) {
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun handleUri(uri: Uri): Boolean {
        return false
    }
}
