package com.belratro.splash

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.belratro.core.CustomTextInput
import com.belratro.core.Http

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, which Android plays on a device and Robolectric here, for the start and the
 * tests: the network setting that points the portal's addresses at a server on this machine, and
 * reading what a screen shows.
 */
object Host {
    /** Requests to https://<server>.portal.example go to root, e.g. http://127.0.0.1:8765. */
    fun pointPortalAt(root: String) {
        val portal = Regex("^https://[^/]+\\.portal\\.example")
        Http.queue = Volley.newRequestQueue(
            RuntimeEnvironment.getApplication(),
            HurlStack({ url -> url.replace(portal, root.trimEnd('/')) })
        )
    }

    fun prefs(): SharedPreferences {
        val app = RuntimeEnvironment.getApplication()
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    }

    fun key(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    /** Runs the main looper, where Volley answers, until done() or ten seconds have passed. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The texts in view, in layout order, with the fields' labels; masked text is not shown. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is CustomTextInput -> listOf("${view.hint}: " +
            if (view.editText?.transformationMethod is PasswordTransformationMethod) "***" else view.text)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }

    /** Taps the card or button that shows text. */
    fun tap(root: View, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var view = find(root) ?: throw AssertionError("no $text")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }
}
