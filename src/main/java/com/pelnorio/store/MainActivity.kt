/*
 * Shows the store's pages with a drawer whose entries come partly from the page. Local broadcasts
 * drive the screen. Login, sign-up success and site change reload /home, logout opens the login
 * screen and browse-store loads /store. A menu message replaces the store entries and rebuilds the
 * drawer. Each drawer item's id is its index in menuItems, plus one id past the end for signing
 * out when logged in. Receivers are registered in onCreate and removed in onDestroy, and handleUri
 * sends some store links to native screens instead of the WebView.
 */
package com.pelnorio.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.navigation.NavigationView
import com.pelnorio.store.models.MenuItem
import com.pelnorio.store.models.Session
import com.pelnorio.store.utils.Constants

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray

/**
 * The store's main screen: the store's pages, with a drawer of the store's menu.
 */
class MainActivity : WebActivity() {
    override val contentLayout = R.layout.activity_main

    // The store's entries, from the page's menu message.
    private var storeItems = listOf<MenuItem>()
    /**
     * Home followed by storeItems; onMenuItemSelected turns a drawer id back into an entry by
     * indexing this list.
     */
    private var menuItems = listOf<MenuItem>()

    private val messageReceiverReload = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadPath("/home")
        }
    }

    private val messageReceiverLogout = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showLogin()
        }
    }

    private val messageReceiverBrowseStore = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadPath("/store")
        }
    }

    private val messageReceiverMenu = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra gives an empty array, so the store entries are cleared. For example,
            // an array of two objects yields two entries after Home.
            val items = JSONArray(intent.getStringExtra("VALUE") ?: "[]")
            storeItems = (0 until items.length()).map { MenuItem(items.getJSONObject(it)) }
            updateMenu()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val lbm = LocalBroadcastManager.getInstance(this)
        // One receiver is registered under three actions, so each of these messages reloads the
        // home page.
        lbm.registerReceiver(messageReceiverReload, IntentFilter(Constants.MESSAGE_LOGIN))
        lbm.registerReceiver(messageReceiverReload, IntentFilter(Constants.MESSAGE_SIGN_UP_SUCCESS))
        lbm.registerReceiver(messageReceiverReload, IntentFilter(Constants.MESSAGE_SITE_CHANGED))
        lbm.registerReceiver(messageReceiverLogout, IntentFilter(Constants.MESSAGE_LOGOUT))
        lbm.registerReceiver(messageReceiverBrowseStore, IntentFilter(Constants.MESSAGE_BROWSE_STORE))
        lbm.registerReceiver(messageReceiverMenu, IntentFilter(Constants.MESSAGE_MENU))

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener {
            onMenuItemSelected(it.itemId)
            true
        }
        // The first build has only Home, plus sign out when already logged in, until the page
        // sends its menu.
        updateMenu()
    }

    private fun updateMenu() {
        // Rebuilt from scratch so that ids stay equal to positions. For example, two store entries
        // give ids 0 to 2, and sign out then takes id 3.
        menuItems = listOf(MenuItem(getString(R.string.menu_home), "/home")) + storeItems
        val navView = findViewById<NavigationView>(R.id.nav_view)
        navView.menu.clear()
        menuItems.forEachIndexed { index, item -> navView.menu.add(0, index, index, item.displayName) }
        // The comparison with true treats a null login state as signed out.
        if (Session.isLoggedIn == true) {
            navView.menu.add(0, menuItems.size, menuItems.size, R.string.menu_sign_out)
        }
        navView.getHeaderView(0).findViewById<TextView>(R.id.navHeaderTitle).text = Session.displayName
    }

    private fun onMenuItemSelected(index: Int) {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        // Ids at or past the list's size can only come from the sign-out item.
        if (index < menuItems.size) {
            loadPath(menuItems[index].url!!)
        } else {
            signOut()
        }
    }

    private fun loadPath(path: String) {
        // With no current fragment nothing loads; the path is appended to the base URI's string
        // form.
        currentFragment()?.loadUrl(Session.baseUri.toString() + path)
    }

    private fun signOut() {
        // Sign-out completes on the device whether the server call succeeds or fails, so a network
        // error still clears the session.
        Session.logout(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { signedOut() }
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                runOnUiThread { signedOut() }
            }
        })
    }

    private fun signedOut() {
        // The session is cleared before updateMenu, so the rebuilt drawer drops sign out and shows
        // the signed-out name.
        Session.clearSession()
        updateMenu()
        showLogin()
    }

    private fun showLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    override fun onSupportNavigateUp(): Boolean {
        // The drawer is rebuilt before it opens, so its sign-out item and header reflect the
        // current login state.
        updateMenu()
        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        return true
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Back closes an open drawer first; otherwise it goes to the current fragment and is
        // ignored when there is none.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            currentFragment()?.onBackPressed()
        }
    }

    /**
     * The store's links that belong to native screens; any other is loaded by the WebView.
     */
    override fun handleUri(uri: Uri): Boolean {
        // Only the path is compared here; false lets the WebView load the link itself.
        return when (uri.path) {
            "/" -> pushActivity("Login", uri)
            "/aboutus", "/terms.html" -> pushActivity("Info", uri)
            "/purchases" -> pushActivity("Purchases", uri)
            "/password/reset.page" -> pushActivity("ResetPassword", uri)
            else -> false
        }
    }

    override fun onDestroy() {
        // All four receivers are removed before super.onDestroy, and one unregister call removes
        // the reload receiver from all three of its filters.
        val lbm = LocalBroadcastManager.getInstance(this)
        lbm.unregisterReceiver(messageReceiverReload)
        lbm.unregisterReceiver(messageReceiverLogout)
        lbm.unregisterReceiver(messageReceiverBrowseStore)
        lbm.unregisterReceiver(messageReceiverMenu)
        super.onDestroy()
    }
}
