package com.drasalia.android.londris

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.util.Translations

/** A screen that shows one fragment at a time under its title. */
open class BaseFragmentHolderActivity : FragmentActivity() {

    val mainApplication: MainApplication
        get() = MainApplication.instance

    val translations by lazy { Translations(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_holder)
    }

    fun setScreenTitle(title: String?) {
        this.title = title
    }

    /** Shows the fragment; a step that back can return from is added to the back stack. */
    fun showFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment)
        if (addToBackStack) transaction.addToBackStack(null).commit() else transaction.commitNow()
    }

    /** Makes an authorised call and hands its answer on; an expired token is refreshed first. */
    fun call(request: (ResponseListener<String>) -> Unit, onAnswer: (String) -> Unit) {
        request(object : AuthRequestResponseListener(mainApplication) {
            override fun onRestartRequest() = call(request, onAnswer)
            override fun onResponse(response: String) = onAnswer(response)
        })
    }
}
