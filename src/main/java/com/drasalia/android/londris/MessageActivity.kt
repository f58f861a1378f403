/*
 * The base for single-message screens. It sets the message layout and wires the home button, and
 * subclasses put their text in with showMessage. The views exist only after setContentView, so
 * subclasses call showMessage after super.onCreate.
 */
package com.drasalia.android.londris

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.drasalia.android.londris.util.Translations

/** A screen with one message and a way back to Home. */
open class MessageActivity : FragmentActivity() {

    val translations by lazy { Translations(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        findViewById<Button>(R.id.button_home).setOnClickListener {
            // CLEAR_TOP returns to the Home already in the task, and finish() closes this screen
            // as well.
            startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    /**
     * Takes a CharSequence, so styled text, such as HTML parsed with Html.fromHtml, keeps its
     * formatting.
     */
    fun showMessage(message: CharSequence?) {
        findViewById<TextView>(R.id.message).text = message
    }
}
