/*
 * Checks the launcher screen against saved preferences. An empty token sends the user to sign-in,
 * and a saved user fills the header. Installed companion apps appear as cards that open deep
 * links. The settings buttons sign out into the sign-in, opening it on different pages. Each test
 * writes preferences with save before building the activity and inspects the activities it starts
 * through Robolectric's shadow.
 */
package com.belratro.splash

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LauncherTest : PortalTest() {
    private fun launcher() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Cards are read as the visible texts of the content area, so an empty list means no card is
     * shown.
     */
    private fun cards(main: MainActivity) = Host.texts(main.findViewById(R.id.content_main))
    /**
     * Each call takes the next started intent off the shadow's queue, so two calls return two
     * different intents.
     */
    private fun MainActivity.next() = shadowOf(this).nextStartedActivity

    @Test
    fun emptyTokenOpensTheSignInWhoseSuccessRedrawsTheGrid() {
        // A token saved as an empty string counts as signed out here, not just a missing one.
        save(R.string.saved_token_key to "")
        val main = launcher()
        val loginIntent = main.next()
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)
        // The grid stays empty while the user is signed out.
        assertEquals(emptyList<String>(), cards(main))
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        assertFalse(login.isFinishing)

        // After an OK result the grid is redrawn; with no companion app installed, only the
        // configuration card appears.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, Intent())
        assertEquals(listOf(main.getString(R.string.app_btn_config)), cards(main))
    }

    @Test
    fun headerShowsTheUserWithTheSvgAvatarAndOpensTheSettings() {
        save(R.string.saved_token_key to "t1", R.string.saved_display_name_key to "Anna Berg",
            R.string.saved_groups_key to "Inbound", R.string.saved_avatar_url_key to AVATAR)
        val main = launcher()
        assertEquals("Anna Berg", main.findViewById<TextView>(R.id.username_txt).text)
        assertEquals("Inbound", main.findViewById<TextView>(R.id.role_txt).text)
        val avatar = main.findViewById<ImageView>(R.id.profile_picture).drawable as BitmapDrawable
        // The SVG avatar keeps its own size: the expected bitmap is 64 wide and 32 high.
        assertEquals(64 to 32, avatar.bitmap.width to avatar.bitmap.height)
        // SVGs that give no width and height of their own are drawn at the width of the picture's
        // layout instead.
        for (sizeless in SIZELESS) {
            save(R.string.saved_avatar_url_key to sizeless)
            val picture = launcher().findViewById<ImageView>(R.id.profile_picture)
            assertEquals(picture.layoutParams.width, (picture.drawable as BitmapDrawable).bitmap.width)
        }
        main.findViewById<View>(R.id.user_info_layout).performClick()
        assertEquals(SettingsActivity::class.java.name, main.next().component!!.className)
    }

    @Test
    fun installedCompanionOpensItsDeepLinkWithTheSession() {
        // Of the three packages, only the first two become cards, Inbound and Load; the third
        // yields no card.
        for (name in listOf("com.belratro.inbound", "com.belratro.load", "com.example.other")) {
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
                PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name } })
        }
        save(R.string.saved_token_key to "t1", R.string.saved_account_key to "acme", R.string.saved_email_key to "anna@acme.example",
            R.string.saved_root_url_key to root, R.string.default_warehouse_key to "WH-NORTH",
            R.string.dont_scan_product_inbound_key to true)
        val main = launcher()
        assertEquals(listOf("Inbound", "Load", "Configuration"), cards(main))

        Host.tap(main.findViewById(R.id.content_main), "Inbound")
        // The tap starts a VIEW intent limited to the companion's package. The session and
        // settings travel as extras keyed by the same strings as their preferences.
        val intent = main.next()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("belratro://inbound", intent.dataString)
        assertEquals("com.belratro.inbound", intent.`package`)
        val strings = listOf(R.string.saved_account_key, R.string.saved_email_key, R.string.saved_token_key,
            R.string.saved_root_url_key, R.string.default_warehouse_key).map { intent.getStringExtra(Host.key(it)) }
        assertEquals(listOf("acme", "anna@acme.example", "t1", root, "WH-NORTH"), strings)
        assertTrue(intent.getBooleanExtra(Host.key(R.string.dont_scan_product_inbound_key), false))
        // A setting that was never saved must arrive as false; true is the fallback here, so a
        // missing extra would fail the check.
        assertFalse(intent.getBooleanExtra(Host.key(R.string.hide_onscreen_keyboard_key), true))
    }

    /** Signs out in the settings opened from the launcher with button; gives the sign-in it opens. */
    private fun signOutWith(button: Int): LoginActivity {
        // The server L5 is saved so each caller can check whether signing out kept it or removed
        // it.
        save(R.string.saved_token_key to "t1", R.string.saved_server_key to "L5", R.string.saved_root_url_key to root)
        val main = launcher()
        main.findViewById<View>(R.id.user_info_layout).performClick()
        val settingsIntent = main.next()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).setup().get()
        settings.findViewById<View>(button).performClick()
        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings).resultCode)
        // Either button removes the token and the root URL.
        assertNull(saved(R.string.saved_token_key))
        assertNull(saved(R.string.saved_root_url_key))
        // Handing the settings' RESULT_FIRST_USER result to the launcher makes it start the
        // sign-in, whose intent is then used to build it.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        return Robolectric.buildActivity(LoginActivity::class.java, main.next()).setup().get()
    }

    @Test
    fun logOutAndEditProfileOpenTheSignInOnItsLastPage() {
        // The launcher is rebuilt for each button, with the same preferences saved again.
        for (button in listOf(R.id.logout_btn, R.id.edit_profile_btn)) {
            val login = signOutWith(button)
            assertEquals("L5", saved(R.string.saved_server_key))
            assertTrue(login.findViewById<View>(R.id.email_password_content).isShown)
        }
    }

    @Test
    fun editServerOpensTheSignInOnItsFirstPage() {
        // Editing the server also removes the saved server, so the sign-in starts on its welcome
        // page.
        val login = signOutWith(R.id.edit_server_btn)
        assertNull(saved(R.string.saved_server_key))
        assertTrue(login.findViewById<View>(R.id.welcome_content).isShown)
    }
}
