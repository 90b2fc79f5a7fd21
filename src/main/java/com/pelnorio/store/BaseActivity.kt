/*
 * Shared base for the app's activities: it points Session and SecureSession at the current
 * activity on create, start and resume, watches network changes, and styles the status bar, action
 * bar and navigation drawer from Theme. A ConnectivityReceiver registered in onCreate and
 * unregistered in onDestroy reports changes to onNetworkConnectionChanged. When offline, that
 * opens OfflineActivity; when online, it sends a local MESSAGE_NETWORK_CONNECTED broadcast through
 * refresh. Subclasses share one LoadingDialogFragment, found by its tag, through the show and hide
 * progress helpers.
 */
package com.pelnorio.store

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.navigation.NavigationView
import com.pelnorio.store.models.SecureSession
import com.pelnorio.store.models.Session
import com.pelnorio.store.models.Theme
import com.pelnorio.store.utils.ConnectivityReceiver
import com.pelnorio.store.utils.Constants
import com.pelnorio.store.view.LoadingDialogFragment

open class BaseActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * Kept so onDestroy can unregister the same instance; it stays null if onCreate never reached
     * registration.
     */
    private var networkChangeReceiver: ConnectivityReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Session and SecureSession are re-pointed in onCreate, onStart and onResume so they hold
        // whichever activity was last brought forward.
        Session.context = this
        SecureSession.context = this

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        networkChangeReceiver = ConnectivityReceiver(this)
        registerReceiver(networkChangeReceiver, intentFilter)
    }

    override fun onResume() {
        super.onResume()
        Session.context = this
        SecureSession.context = this

        // Registered again on every resume so connection callbacks reach the activity now in
        // front.
        ConnectivityReceiver.setConnectivityReceiverListener(this)

        // Each return to the foreground rechecks the network, so going offline while paused still
        // opens OfflineActivity.
        showOfflineWarning(ConnectivityReceiver.isNetworkAvailable(this))
    }

    override fun onStart() {
        super.onStart()
        Session.context = this
        SecureSession.context = this
    }

    protected fun showAlert(messageId: Int, listener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(this)

        builder.setMessage(messageId)
        builder.setPositiveButton(android.R.string.ok, listener)
        builder.show()
    }

    protected fun showProgressIndicatorInternal(messageId: Int) {
        // An existing fragment under LoadingDialogFragment.TAG is reused, so messageId only takes
        // effect when a new fragment is created; an open dialog keeps its old message.
        var fragment = findLoadingDialogFragment()

        if (fragment == null) {
            fragment = LoadingDialogFragment.newInstance(getString(messageId))
        }

        // The isAdded check keeps an already shown dialog from being shown a second time.
        if (!fragment.isAdded) {
            fragment.show(supportFragmentManager, LoadingDialogFragment.TAG)
        }
    }

    protected fun hideProgressIndicatorInternal() {
        // Does nothing when no loading dialog is present, so it can be called whether or not one
        // was shown.
        val fragment = findLoadingDialogFragment()
        fragment?.dismiss()
    }


    private fun findLoadingDialogFragment(): LoadingDialogFragment? {
        return supportFragmentManager.findFragmentByTag(LoadingDialogFragment.TAG) as LoadingDialogFragment?
    }

    /**
     * Colours the whole title with Theme.navigationBarTextColor; with no action bar the title is
     * not applied at all, since super is not called.
     */
    override fun setTitle(title: CharSequence) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            val spannableTitle = SpannableString(title)
            spannableTitle.setSpan(
                ForegroundColorSpan(Theme.navigationBarTextColor), // fore colour
                0,
                spannableTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            actionBar.title = spannableTitle
        }
    }

    /**
     * Picks the home icon: closeable gives ic_close, otherwise a non-root activity other than
     * MainActivity gets ic_back and the rest get ic_menu. For example, a pushed web screen with
     * closeable false shows the back arrow.
     */
    open fun applyTheme(closeable:Boolean) {
        // STATUS BAR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag must be cleared and system bar drawing enabled for
            // statusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Theme.statusBarBackgroundColor
        }


        val actionBar = supportActionBar
        if (actionBar != null) {
            // NAVIGATION BAR
            actionBar.setBackgroundDrawable(
                ColorDrawable(Theme.navigationBarBackgroundColor))
            // The current title is re-spanned so a theme change also recolours text that is
            // already shown.
            val spannableTitle = SpannableString(actionBar.title)
            spannableTitle.setSpan(
                ForegroundColorSpan(Theme.navigationBarTextColor), // fore colour
                0,
                spannableTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            actionBar.title = spannableTitle

            val drawable = if (closeable) resources.getDrawable(R.drawable.ic_close) else if ( !isTaskRoot && this !is MainActivity) resources.getDrawable(R.drawable.ic_back) else resources.getDrawable(R.drawable.ic_menu)
            drawable?.run {
                // SRC_ATOP tints only the icon's opaque pixels with Theme.menuColor.
                setColorFilter(Theme.menuColor, PorterDuff.Mode.SRC_ATOP)
                actionBar.setHomeAsUpIndicator(this)
            }
        }

        // MENU
        findViewById<NavigationView>(R.id.nav_view)?.apply {
            // Runs only in layouts that contain nav_view; the drawer and its first header share
            // menuBackgroundColor.
            getHeaderView(0).setBackgroundColor(Theme.menuBackgroundColor)
            setBackgroundColor(Theme.menuBackgroundColor)
            itemTextColor = ColorStateList.valueOf(Theme.menuItemColor)
        }
    }

    /**
     * Left empty, so the back key does nothing here unless a subclass supplies its own handling,
     * as PurchasesActivity does.
     */
    override fun onBackPressed() {

    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Runs for both states; only a lost connection actually starts OfflineActivity.
        showOfflineWarning(isConnected)
        if (isConnected) {
            refresh()
        }
    }

    /**
     * Open so subclasses can reload in their own way; by default it only notifies local listeners.
     */
    open fun refresh() {
        val intent = Intent(Constants.MESSAGE_NETWORK_CONNECTED)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun showOfflineWarning(isConnected: Boolean) {
        // OfflineActivity is excluded so it never starts another copy of itself on each offline
        // event.
        if (!isConnected && this !is OfflineActivity) {
            val intent = Intent(this@BaseActivity, OfflineActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver)
        }
    }
}
