/*
 * Shows a settings screen whose state lives in one private SharedPreferences file. onCreate opens
 * that file first, and every other method relies on it. Six switches each mirror one boolean key,
 * and two spinners choose a default printer and a default warehouse from lists fetched with
 * authenticated GET requests on the shared Http.queue. The profile header is read from the stored
 * session values, and an SVG data-URL avatar is drawn into a bitmap. Logout and server edit clear
 * stored session keys and finish with RESULT_FIRST_USER, while the home item finishes with
 * RESULT_OK.
 */
package com.belratro.splash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.content.SharedPreferences
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.belratro.core.Http
import com.belratro.splash.models.Printer
import com.caverock.androidsvg.SVG

import java.util.Base64
import java.util.UUID

import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {
    /**
     * Assigned at the start of onCreate; any read before that throws
     * UninitializedPropertyAccessException, so the click handlers, listeners and request headers
     * all assume onCreate has run.
     */
    lateinit var sharedPref: SharedPreferences
    private lateinit var printerSpinner: Spinner
    private lateinit var warehouseSpinner: Spinner
    /**
     * Filled only by the printer response listener, with a blank placeholder at index 0, and used
     * as the spinner's adapter data, so a spinner position is also an index into this array.
     */
    private lateinit var printers: Array<Printer>
    /**
     * Warehouse codes from the server, with "" prepended at index 0; like printers, a spinner
     * position indexes this array directly.
     */
    private lateinit var warehouses: Array<String>

    /**
     * Order matters here: sharedPref must exist before any switch reads it, and each spinner must
     * be found before its request is queued, because the response listener sets that spinner's
     * adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Initialize shared data preferences
        sharedPref = applicationContext
            .getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // Header title
        findViewById<TextView>(R.id.header_title).setText(R.string.configuration)

        // Set version
        val version = findViewById<TextView>(R.id.version_number_txt)
        version.text = "v" + BuildConfig.VERSION_NAME

        // White status bar with dark icons
        window.statusBarColor = resources.getColor(R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Edit profile and log out
        val editProfileBtn = findViewById<Button>(R.id.edit_profile_btn)
        // Editing the profile takes the same path as logging out: the token is dropped and the
        // activity finishes with RESULT_FIRST_USER.
        editProfileBtn.setOnClickListener { logout() }
        val logoutBtn = findViewById<Button>(R.id.logout_btn)
        logoutBtn.setOnClickListener { logout() }

        // Go back button
        val backArrow = findViewById<Button>(R.id.back_btn)
        backArrow.setOnClickListener { onBackPressed() }

        // Products inbound checkbox scan
        val scanProductsInboundCheckbox = findViewById<SwitchCompat>(R.id.scan_products_inbound_checkbox)
        val scanProductsInboundEnabledTxt = findViewById<TextView>(R.id.scan_products_inbound_enabled_txt)
        // The stored key has the opposite meaning of the switch, so the switch shows the negation:
        // a missing key reads as false and the switch starts on, while a stored true shows it off.
        scanProductsInboundCheckbox.isChecked = !sharedPref.getBoolean(getString(R.string.dont_scan_product_inbound_key), false)
        if(scanProductsInboundCheckbox.isChecked) scanProductsInboundEnabledTxt.text = getString(R.string.enabled)
        else scanProductsInboundEnabledTxt.text = getString(R.string.disabled)
        scanProductsInboundCheckbox.setOnCheckedChangeListener { _, isChecked ->
            val editor = sharedPref.edit()
            // Writes the negation so the key keeps its "don't scan" meaning; turning the switch
            // off stores true.
            editor.putBoolean(getString(R.string.dont_scan_product_inbound_key), !isChecked)
            // apply() changes the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()

            if(isChecked) scanProductsInboundEnabledTxt.text = getString(R.string.enabled)
            else scanProductsInboundEnabledTxt.text = getString(R.string.disabled)
        }

        // Products outbound checkbox scan
        val scanProductsOutboundCheckbox = findViewById<SwitchCompat>(R.id.scan_products_outbound_checkbox)
        val scanProductsOutboundEnabledTxt = findViewById<TextView>(R.id.scan_products_outbound_enabled_txt)
        // Same inverted mapping as the inbound switch: the switch is on unless the outbound key
        // holds true.
        scanProductsOutboundCheckbox.isChecked = !sharedPref.getBoolean(getString(R.string.dont_scan_product_outbound_key), false)
        if(scanProductsOutboundCheckbox.isChecked) scanProductsOutboundEnabledTxt.text = getString(R.string.enabled)
        else scanProductsOutboundEnabledTxt.text = getString(R.string.disabled)
        scanProductsOutboundCheckbox.setOnCheckedChangeListener { _, isChecked ->
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.dont_scan_product_outbound_key), !isChecked)
            editor.apply()

            if(isChecked) scanProductsOutboundEnabledTxt.text = getString(R.string.enabled)
            else scanProductsOutboundEnabledTxt.text = getString(R.string.disabled)
        }

        // Require delivery scan checkbox
        val requiredDeliveryScanCheckBox = findViewById<SwitchCompat>(R.id.require_delivery_scan_checkbox)
        val requiredDeliveryScanEnabledTxt = findViewById<TextView>(R.id.require_delivery_scan_enabled_txt)
        // Unlike the two scan switches, this key and the ones below are stored as shown, so a
        // missing key leaves the switch off.
        requiredDeliveryScanCheckBox.isChecked = sharedPref.getBoolean(getString(R.string.required_delivery_scan_key), false)
        if(requiredDeliveryScanCheckBox.isChecked) requiredDeliveryScanEnabledTxt.text = getString(R.string.enabled)
        else requiredDeliveryScanEnabledTxt.text = getString(R.string.disabled)
        requiredDeliveryScanCheckBox.setOnCheckedChangeListener { _, isChecked ->
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.required_delivery_scan_key), isChecked)
            editor.apply()

            if(isChecked) requiredDeliveryScanEnabledTxt.text = getString(R.string.enabled)
            else requiredDeliveryScanEnabledTxt.text = getString(R.string.disabled)
        }

        // Process outbound without commit
        val processOutboundWithoutCommitCheckbox = findViewById<SwitchCompat>(R.id.process_outbound_without_commit_checkbox)
        val processOutboundWithoutCommitEnabledTxt = findViewById<TextView>(R.id.process_outbound_without_commit_enabled_txt)
        processOutboundWithoutCommitCheckbox.isChecked = sharedPref.getBoolean(getString(R.string.process_outbound_without_commit_key), false)
        if(processOutboundWithoutCommitCheckbox.isChecked) processOutboundWithoutCommitEnabledTxt.text = getString(R.string.enabled)
        else processOutboundWithoutCommitEnabledTxt.text = getString(R.string.disabled)
        processOutboundWithoutCommitCheckbox.setOnCheckedChangeListener { _, isChecked ->
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.process_outbound_without_commit_key), isChecked)
            editor.apply()

            if(isChecked) processOutboundWithoutCommitEnabledTxt.text = getString(R.string.enabled)
            else processOutboundWithoutCommitEnabledTxt.text = getString(R.string.disabled)
        }

        // Pre-show load carrier code
        val preShowLoadCarrierCodeCheckbox = findViewById<SwitchCompat>(R.id.pre_show_load_carrier_code_checkbox)
        val preShowLoadCarrierCodeEnabledTxt = findViewById<TextView>(R.id.pre_show_load_carrier_code_enabled_txt)
        preShowLoadCarrierCodeCheckbox.isChecked = sharedPref.getBoolean(getString(R.string.pre_show_load_carrier_code_key), false)
        if(preShowLoadCarrierCodeCheckbox.isChecked) preShowLoadCarrierCodeEnabledTxt.text = getString(R.string.enabled)
        else preShowLoadCarrierCodeEnabledTxt.text = getString(R.string.disabled)
        preShowLoadCarrierCodeCheckbox.setOnCheckedChangeListener { _, isChecked ->
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.pre_show_load_carrier_code_key), isChecked)
            editor.apply()

            if(isChecked) preShowLoadCarrierCodeEnabledTxt.text = getString(R.string.enabled)
            else preShowLoadCarrierCodeEnabledTxt.text = getString(R.string.disabled)
        }

        // Stored as shown, with the same off default and enabled/disabled label handling as the
        // switches above.
        val hideOnScreenKeyboardCheckbox = findViewById<SwitchCompat>(R.id.hid_onscreen_keyboard_checkbox)
        val hideOnScreenKeyboardEnabledTxt = findViewById<TextView>(R.id.hid_onscreen_keyboard_enabled_txt)
        hideOnScreenKeyboardCheckbox.isChecked = sharedPref.getBoolean(getString(R.string.hide_onscreen_keyboard_key), false)
        if(hideOnScreenKeyboardCheckbox.isChecked) hideOnScreenKeyboardEnabledTxt.text = getString(R.string.enabled)
        else hideOnScreenKeyboardEnabledTxt.text = getString(R.string.disabled)
        hideOnScreenKeyboardCheckbox.setOnCheckedChangeListener { _, isChecked ->
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.hide_onscreen_keyboard_key), isChecked)
            editor.apply()

            if(isChecked) hideOnScreenKeyboardEnabledTxt.text = getString(R.string.enabled)
            else hideOnScreenKeyboardEnabledTxt.text = getString(R.string.disabled)
        }

        // Call Volley singleton initialization
        Http.init(this)

        // Must be assigned before retrieveAllPrinters, whose response listener sets this spinner's
        // adapter.
        printerSpinner = findViewById(R.id.printer_spinner)
        // Http.init above must run first, because the request is added to Http.queue.
        retrieveAllPrinters()

        // Assigned before retrieveAllWarehouses for the same reason as the printer spinner.
        warehouseSpinner = findViewById(R.id.warehouse_spinner)
        retrieveAllWarehouses()

        printerSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            // Clearing the key means no default printer is stored.
            override fun onNothingSelected(p0: AdapterView<*>?) {
                val editor = sharedPref.edit()
                editor.remove(getString(R.string.default_printer_key))
                editor.apply()
            }

            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // An entry whose code is empty clears the stored default, and any other entry
                // stores its id as a UUID string, which retrieveAllPrinters later matches to
                // restore the selection.
                if(printers[i].code != "") {
                    val editor = sharedPref.edit()
                    editor.putString(getString(R.string.default_printer_key), printers[i].id.toString())
                    editor.apply()
                } else {
                    val editor = sharedPref.edit()
                    editor.remove(getString(R.string.default_printer_key))
                    editor.apply()
                }
            }
        }

        warehouseSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
                val editor = sharedPref.edit()
                editor.remove(getString(R.string.default_warehouse_key))
                editor.apply()
            }

            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // The blank code at index 0 clears the default; any other code is stored as it
                // stands.
                if(warehouses[i] != "") {
                    val editor = sharedPref.edit()
                    editor.putString(getString(R.string.default_warehouse_key), warehouses[i])
                    editor.apply()
                } else {
                    val editor = sharedPref.edit()
                    editor.remove(getString(R.string.default_warehouse_key))
                    editor.apply()
                }
            }
        }

        // Edit server button
        val editServerBtn = findViewById<Button>(R.id.edit_server_btn)
        editServerBtn.setOnClickListener {
            val editor = sharedPref.edit()
            // Unlike logout, this also drops the saved server, so the whole connection has to be
            // set up again.
            editor.remove(getString(R.string.saved_server_key))
            editor.remove(getString(R.string.saved_token_key))
            editor.remove(getString(R.string.saved_root_url_key))
            editor.apply()

            val result = Intent()
            // RESULT_FIRST_USER (1) differs from RESULT_OK (-1), which the home button sends, so
            // the caller can tell a session reset from a normal return.
            setResult(Activity.RESULT_FIRST_USER, result)
            finish()
        }

        // Runs last and reads only from preferences, with no network request.
        setUserData()

    }

    /**
     * Removes the token and root URL but keeps the saved server key, so the server is still stored
     * after a logout.
     */
    private fun logout() {
        val editor = sharedPref.edit()
        editor.remove(getString(R.string.saved_token_key))
        editor.remove(getString(R.string.saved_root_url_key))
        editor.apply()

        val result = Intent()
        setResult(Activity.RESULT_FIRST_USER, result)
        finish()
    }

    /**
     * Fills the profile header from stored session values; a missing display name or group list
     * shows "?".
     */
    private fun setUserData() {
        val usernameTxt = findViewById<TextView>(R.id.username_txt)
        val roleTxt = findViewById<TextView>(R.id.role_txt)
        val profilePicture = findViewById<ImageView>(R.id.profile_picture)

        // Display the server
        val serverTxt = findViewById<TextView>(R.id.server_txt)
        // With no saved server the text is just "Server ".
        serverTxt.text = "Server " + sharedPref.getString(getString(R.string.saved_server_key), "")

        val avatarUrl = sharedPref.getString(getString(R.string.saved_avatar_url_key), "?")
        val username = sharedPref.getString(getString(R.string.saved_display_name_key), "?")
        val groups = sharedPref.getString(getString(R.string.saved_groups_key), "?")

        // Only an avatar stored as an SVG data URL is drawn; any other value leaves the image view
        // as it is.
        if(avatarUrl!!.startsWith("data:image/svg+xml;base64")){
            // java.util.Base64 exists only from API 26 (O), so on older devices the avatar is not
            // drawn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Takes the text after the first comma, the base64 payload of a data URL, and
                // decodes it to the SVG's bytes.
                val base64data = Base64.getDecoder().decode(avatarUrl.split(",")[1])
                // The bytes become a String using the platform's default charset.
                val svgData = String(base64data)
                val svg = SVG.getFromString(svgData)
                // The bitmap takes the SVG's own document size, truncated to whole pixels, so a
                // width of 64.7 gives 64. An SVG without one (-1) takes the picture's size.
                val bitmap = Bitmap.createBitmap(svg.documentWidth.toInt().takeIf { it > 0 } ?: profilePicture.layoutParams.width,
                    svg.documentHeight.toInt().takeIf { it > 0 } ?: profilePicture.layoutParams.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Draws the SVG onto the bitmap, which the image view then shows.
                svg.renderToCanvas(canvas)
                profilePicture.setImageBitmap(bitmap)
            }
        }

        usernameTxt.text = username
        roleTxt.text = groups
    }

    /**
     * Home returns RESULT_OK, unlike logout and server edit, which return RESULT_FIRST_USER.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Other menu items go straight to super; for home the result is set and finish() is called
        // before super still runs.
        if(id == android.R.id.home) {
            val returnIntent = Intent()
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun retrieveAllPrinters() {
        // Depends on the root URL saved before this screen opens; logout and server edit remove
        // it.
        val baseUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        val url = "$baseUrl/api/v1/exchange/printer/"

        val listener = Response.Listener<JSONObject>{ response: JSONObject ->
            val results = response.optJSONArray("results")
            // A response without a "results" array gives zero printers, leaving only the
            // placeholder.
            val resultCount = results?.length() ?: 0
            printers = Array(resultCount) { i ->
                val result = results?.optJSONObject(i)!!
                Printer.fromJson(result)
            }

            // add an empty result for unselecting a printer
            val emptyResultArray = arrayOf(Printer(UUID.randomUUID(), ""))
            // Prepending shifts every server printer up by one: three printers from the server
            // become four entries, with the placeholder at 0.
            printers = emptyResultArray + printers

            // The spinner shows each Printer through its toString().
            val printerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, printers)
            printerSpinner.adapter = printerAdapter

            // set current selected printer
            val currentPrinter = sharedPref.getString(getString(R.string.default_printer_key), "")
            // indexOfFirst gives -1 when no id matches, as when no printer is saved, because the
            // placeholder's random UUID matches no stored id.
            printerSpinner.setSelection(printers.indexOfFirst { it.id.toString() == currentPrinter })
        }

        val errorListener = Response.ErrorListener { error: VolleyError ->
            try {
                Toast.makeText(
                    applicationContext,
                    error.localizedMessage,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (ex: Exception) {
            }
        }

        // Request a JSON object response from the provided URL.
        val jsonRequest = object : JsonObjectRequest(
            Method.GET, url, null, listener, errorListener) {
            // Volley calls this when it sends the request, so the token is read at send time, not
            // when the request is built.
            override fun getHeaders(): MutableMap<String, String>
            {
                val params = HashMap<String, String>()
                val token = sharedPref.getString(getString(R.string.saved_token_key), null)
                // The token is sent as "Token <value>" in the Authorization header.
                params["Authorization"] = "Token $token"
                params["Content-Type"] = "application/json"
                return params
            }
        }
        // The request runs asynchronously; printers and the spinner adapter stay unset until the
        // listener runs.
        Http.queue.add(jsonRequest)
    }

    private fun retrieveAllWarehouses() {
        val baseUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        // The limit=999 query asks for up to 999 warehouses, and only the results of this one
        // response are read.
        val url = "$baseUrl/api/v1/warehousing/warehouse/?limit=999"

        val listener = Response.Listener<JSONObject>{ response: JSONObject ->
            val results = response.optJSONArray("results")
            val resultCount = results?.length() ?: 0
            // optString gives "" for an entry without a code, and such an entry then acts like the
            // blank placeholder and clears the default when chosen.
            warehouses = Array(resultCount) { i ->
                results?.optJSONObject(i)!!.optString("code")
            }

            // add an empty result for unselecting a warehouse
            val emptyResultArray = arrayOf<String>("")
            // Three codes from the server give four entries, with "" at index 0.
            warehouses = emptyResultArray + warehouses

            val warehouseAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, warehouses)
            warehouseSpinner.adapter = warehouseAdapter

            // set current selected warehouse
            val currentWarehouse = sharedPref.getString(getString(R.string.default_warehouse_key), "")
            // With no saved warehouse the lookup value is "", which matches the placeholder, so
            // index 0 is selected; the printer lookup has no such match.
            warehouseSpinner.setSelection(warehouses.indexOfFirst { it == currentWarehouse })
        }

        // Same silent toast handling as the printer request.
        val errorListener = Response.ErrorListener { error: VolleyError ->
            try {
                Toast.makeText(
                    applicationContext,
                    error.localizedMessage,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (ex: Exception) {
            }
        }

        // Request a JSON object response from the provided URL.
        val jsonRequest = object : JsonObjectRequest(
            Method.GET, url, null, listener, errorListener) {
            // Sends the same Token authorization header as the printer request, read when Volley
            // sends it.
            override fun getHeaders(): MutableMap<String, String>
            {
                val params = HashMap<String, String>()
                val token = sharedPref.getString(getString(R.string.saved_token_key), null)
                params["Authorization"] = "Token $token"
                params["Content-Type"] = "application/json"
                return params
            }
        }
        // The warehouse spinner stays empty until this response arrives.
        Http.queue.add(jsonRequest)
    }
}
