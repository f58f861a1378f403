/*
 * Gives every logged-in screen the same options menu and the wallet subtitle under the title. The
 * menu has four navigation entries, and onOptionsItemSelected turns each into an activity start.
 * The wallet subtitle is loaded through call() from BaseFragmentHolderActivity, so an expired
 * token is refreshed before the balance request is retried. Subclasses set their own title and
 * fragment, and they inherit the menu.
 */
package com.drasalia.android.londris

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.drasalia.android.londris.extensions.startActivity
import com.drasalia.android.londris.parsers.ResponseParser

/** A screen of the logged-in user: a menu to Home, Profile, Order history and Log out, and the wallet balance. */
open class BaseDrawerActivity : BaseFragmentHolderActivity() {

    /**
     * Passes straight through to setScreenTitle, which sets the activity's title.
     */
    fun setToolbarTitle(title: String?) = setScreenTitle(title)

    /** Shows the wallet balance under the title when the location pays with washcoins. */
    fun updateToolbarWalletBlock() {
        // With the wallet off, the subtitle is cleared rather than left alone, so a balance shown
        // earlier does not stay on screen.
        if (!mainApplication.walletEnabled) {
            actionBar?.subtitle = null
            return
        }
        // The answer is stored in userPreferences first, and the subtitle is then formatted from
        // that stored value, so both always show the same balance.
        call({ mainApplication.webService.getWalletBalance(it) }) { response ->
            mainApplication.userPreferences.walletBalance = ResponseParser.parseUser(response).walletBalance
            actionBar?.subtitle = getString(R.string.wallet_balance, mainApplication.userPreferences.walletBalance)
        }
    }

    /**
     * Menu.NONE as the order puts the items in the order they are added. The titles come from
     * translations, not from resources.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_HOME, Menu.NONE, translations["home"])
        menu.add(Menu.NONE, MENU_PROFILE, Menu.NONE, translations["profile"])
        menu.add(Menu.NONE, MENU_ORDER_HISTORY, Menu.NONE, translations["order_history"])
        menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, translations["logout"])
        return true
    }

    /**
     * Known ids return true as handled. Any other id goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing Home to the front and finishes the
            // screens above it, instead of stacking a second Home.
            MENU_HOME -> startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            MENU_PROFILE -> startActivity<ProfileActivity>()
            MENU_ORDER_HISTORY -> startActivity<OrderHistoryActivity>()
            MENU_LOGOUT -> {
                // The session is cleared before Login starts. NEW_TASK with CLEAR_TASK then
                // empties the whole task, so back from Login cannot reach a logged-in screen.
                mainApplication.sessionPreferences.logout()
                startActivity(Intent(this, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * These are the menu item ids that onOptionsItemSelected matches on. They are distinct, and
     * none is 0 (Menu.NONE).
     */
    companion object {
        const val MENU_HOME = 1
        const val MENU_PROFILE = 2
        const val MENU_ORDER_HISTORY = 3
        const val MENU_LOGOUT = 4
    }
}
