/*
 * Drives the launcher and, if the launcher starts it, the sign-in screen under Robolectric,
 * printing each screen's visible texts to the console. Without -Dserver the run stops after
 * showing the sign-in. With it, the run picks that server, fills the three fields, taps sign in
 * and waits until the screen finishes or its error text appears. On success it prints the saved
 * token, hands the sign-in's result back to the launcher and shows the launcher again.
 */
package com.belratro.splash

import android.app.Activity
import android.view.View

import com.belratro.core.CustomTextInput

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here, as the README says: not one of the tests.
 * -Dportal is the portal stand-in's address; with -Dserver, -Daccount, -Demail and -Dpassword it
 * also signs in.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        Host.texts(activity.window.decorView).forEach { println("   $it") }
    }

    @Test
    fun start() {
        // Requests to the portal's addresses go to this root, which defaults to port 8765 on this
        // machine.
        Host.pointPortalAt(System.getProperty("portal", "http://127.0.0.1:8765"))
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = launcher.get()
        show(main)
        // If the launcher started nothing, there is no sign-in to show and the run ends.
        val loginIntent = shadowOf(main).nextStartedActivity ?: return
        launcher.pause().stop()
        println("-> opens ${loginIntent.component?.shortClassName}")
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        show(login)
        val server = System.getProperty("server") ?: return

        Host.tap(login.window.decorView, login.getString(R.string.select_server))
        show(login)
        Host.tap(login.window.decorView, server)
        login.findViewById<CustomTextInput>(R.id.login_account).text = System.getProperty("account")
        login.findViewById<CustomTextInput>(R.id.login_email).text = System.getProperty("email")
        login.findViewById<CustomTextInput>(R.id.login_password).text = System.getProperty("password")
        show(login)
        Host.tap(login.window.decorView, login.getString(R.string.login))
        // Either outcome ends the wait; Host.idleUntil throws after ten seconds if neither comes.
        Host.idleUntil { login.isFinishing || login.findViewById<View>(R.id.error_txt).isShown }
        show(login)
        if (!login.isFinishing) return
        println("-> signed in, token ${Host.prefs().getString(Host.key(R.string.saved_token_key), null)}")
        // The two activities are built separately, so the sign-in's result reaches the launcher
        // only through receiveResult; restart and resume then let the launcher redraw.
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        launcher.restart().resume()
        show(main)
    }
}
