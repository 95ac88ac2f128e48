/*
 * Checks the settings screen: its header texts and avatar, switches that save at once, the printer
 * and warehouse spinners filled from the portal, the error toasts when the lists fail, and the two
 * ways to close. Preferences are saved before each activity is built. The spinner tests wait with
 * Host.idleUntil for the adapter and for each chosen value to reach the preferences.
 */
package com.belratro.splash

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import okhttp3.mockwebserver.RecordedRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : PortalTest() {
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsServerUserAvatarAndVersion() {
        save(R.string.saved_server_key to "L5", R.string.saved_display_name_key to "Anna Berg",
            R.string.saved_groups_key to "Inbound", R.string.saved_avatar_url_key to AVATAR)
        val settings = settings()
        // Header title, version, server, user and groups are read in this order.
        assertEquals(listOf("Configuration", "v2.0.13", "Server L5", "Anna Berg", "Inbound"),
            listOf(R.id.header_title, R.id.version_number_txt, R.id.server_txt, R.id.username_txt, R.id.role_txt).map { settings.text(it) })
        val avatar = settings.findViewById<ImageView>(R.id.profile_picture).drawable as BitmapDrawable
        // SVGs that give a size keep it; sizeless ones are drawn at the picture's layout height
        // instead.
        assertEquals(64, avatar.bitmap.width)
        for (sizeless in SIZELESS) {
            save(R.string.saved_avatar_url_key to sizeless)
            val picture = settings().findViewById<ImageView>(R.id.profile_picture)
            assertEquals(picture.layoutParams.height, (picture.drawable as BitmapDrawable).bitmap.height)
        }
    }

    @Test
    fun switchesSaveAtOnceWithTheScanOnesInverted() {
        // Only the inbound key is saved, as true.
        save(R.string.dont_scan_product_inbound_key to true)
        val settings = settings()
        val switches = listOf(
            Triple(R.id.scan_products_inbound_checkbox, R.id.scan_products_inbound_enabled_txt, R.string.dont_scan_product_inbound_key),
            Triple(R.id.scan_products_outbound_checkbox, R.id.scan_products_outbound_enabled_txt, R.string.dont_scan_product_outbound_key),
            Triple(R.id.require_delivery_scan_checkbox, R.id.require_delivery_scan_enabled_txt, R.string.required_delivery_scan_key),
            Triple(R.id.process_outbound_without_commit_checkbox, R.id.process_outbound_without_commit_enabled_txt, R.string.process_outbound_without_commit_key),
            Triple(R.id.pre_show_load_carrier_code_checkbox, R.id.pre_show_load_carrier_code_enabled_txt, R.string.pre_show_load_carrier_code_key),
            Triple(R.id.hid_onscreen_keyboard_checkbox, R.id.hid_onscreen_keyboard_enabled_txt, R.string.hide_onscreen_keyboard_key),
        )
        val before = switches.map { (switch, state, _) ->
            settings.findViewById<SwitchCompat>(switch).isChecked to settings.text(state)
        }
        // The two scan switches show the opposite of their dont_ keys. With the inbound key true,
        // its switch is off, while the unsaved outbound key leaves its switch on. The other four
        // switches are off.
        assertEquals(listOf(false to "Disabled", true to "Enabled") + List(4) { false to "Disabled" }, before)
        for ((switch, state, key) in switches) {
            val view = settings.findViewById<SwitchCompat>(switch)
            view.performClick()
            val inverted = key == R.string.dont_scan_product_inbound_key || key == R.string.dont_scan_product_outbound_key
            // A click flips the switch; the key must then hold the switch state, inverted for the
            // two dont_ keys, and the text must follow it.
            assertEquals(if (inverted) !view.isChecked else view.isChecked, Host.prefs().getBoolean(Host.key(key), !inverted))
            assertEquals(if (view.isChecked) "Enabled" else "Disabled", settings.text(state))
        }
    }

    /** Lists answer from the portal in spinner, checks the preselection, then chooses each entry. */
    private fun choose(spinner: Int, path: String, answer: String, key: Int, saved: String, items: List<String>, values: List<String?>): RecordedRequest {
        answers[path] = json(answer)
        // The token and root URL let the screen send its list requests; key holds the value that
        // should be preselected.
        save(R.string.saved_token_key to "t1", R.string.saved_root_url_key to root, key to saved)
        val view = settings().findViewById<Spinner>(spinner)
        // The adapter appears only after the answer has been handled on the main looper.
        Host.idleUntil { view.adapter != null }
        assertEquals(items, (0 until view.adapter.count).map { view.adapter.getItem(it).toString() })
        // values gives each item's saved value in spinner order, so the saved one's index is the
        // expected selection; for example, ids[1] is at index 2, after the blank and PR-1.
        assertEquals(values.indexOf(saved), view.selectedItemPosition)
        // The screen sends two list requests, one per spinner; the unanswered one gets 404, and
        // single picks the one for path.
        val request = List(2) { portal.takeRequest() }.single { it.requestUrl!!.encodedPath == path }
        assertEquals("Token t1", request.getHeader("Authorization"))
        for ((i, value) in values.withIndex()) {
            // Each selection must be saved, including the blank first item, whose null value means
            // the key is expected to be absent.
            view.setSelection(i)
            Host.idleUntil { saved(key) == value }
        }
        return request
    }

    @Test
    fun printersListWithABlankFirstAndSaveTheChosenId() {
        val ids = listOf("3c6e0b8a-9c1d-4f2e-8a7b-5d4c3b2a1f0e", "7a5b3c1d-2e4f-4a6b-8c9d-0e1f2a3b4c5d")
        choose(R.id.printer_spinner, "/api/v1/exchange/printer/",
            """{"results":[{"id":"${ids[0]}","code":"PR-1"},{"id":"${ids[1]}","code":"PR-2"}]}""",
            R.string.default_printer_key, ids[1], listOf("", "PR-1", "PR-2"), listOf(null) + ids)
    }

    @Test
    fun warehousesListWithABlankFirstAndSaveTheChosenCode() {
        val request = choose(R.id.warehouse_spinner, "/api/v1/warehousing/warehouse/",
            """{"results":[{"code":"WH-NORTH"},{"code":"WH-SOUTH"}]}""",
            R.string.default_warehouse_key, "WH-SOUTH", listOf("", "WH-NORTH", "WH-SOUTH"), listOf(null, "WH-NORTH", "WH-SOUTH"))
        // The warehouse list is requested with limit 999.
        assertEquals("999", request.requestUrl!!.queryParameter("limit"))
    }

    @Test
    fun failedListRequestShowsItsMessage() {
        save(R.string.saved_token_key to "t1", R.string.saved_root_url_key to root)
        // With no server, both list requests fail, so the test waits for two toasts and expects
        // the latest to name the connection exception.
        portal.shutdown()
        settings()
        Host.idleUntil { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"))
    }

    @Test
    fun backArrowClosesAndUpReturnsOk() {
        val back = settings()
        back.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(back.isFinishing)
        // The back button closes with RESULT_CANCELED, the home menu item with RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)

        val up = settings()
        shadowOf(up).clickMenuItem(android.R.id.home)
        assertTrue(up.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(up).resultCode)
    }
}
