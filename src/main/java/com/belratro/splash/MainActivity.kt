/*
 * Shows a launcher screen with a two-column grid of cards and a header with the signed-in user's
 * name, groups and avatar. The grid has one card for each companion app installed on the device,
 * plus a fixed settings card. onCreate reads the preference file and builds the button models
 * once. It then either launches the login screen, when no token is saved, or draws the grid and
 * header directly. Each app card opens its app through a deep link limited to that package and
 * passes the saved account, session and option values as intent extras; settings can send the user
 * back through login, and a successful login redraws the grid.
 */
package com.belratro.splash

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView

import com.belratro.core.Http
import com.caverock.androidsvg.SVG
import com.google.android.material.card.MaterialCardView

import java.util.Base64

class MainActivity : AppCompatActivity() {
    /**
     * Opened in onCreate from the file named by preference_file_key. Every later read of the
     * token, the profile and the option values goes through it, so nothing that reads it may run
     * before onCreate.
     */
    lateinit var sharedPref: SharedPreferences
    /**
     * Filled once by setupButtons in onCreate and reused by every addButtonGrid call. A redraw
     * after login therefore shows the same cards without checking the installed packages again.
     */
    private val buttons = ArrayList<AppButton>()
    private lateinit var loginLauncher : ActivityResultLauncher<Intent>
    private lateinit var settingsLauncher : ActivityResultLauncher<Intent>
    private lateinit var loginIntent: Intent
    private lateinit var userInfoLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val preferenceFileKey = getString(R.string.preference_file_key)
        this.sharedPref = getSharedPreferences(preferenceFileKey, Context.MODE_PRIVATE)

        loginIntent = Intent(this, LoginActivity::class.java)

        // Both launchers are registered during onCreate because the activity result API requires
        // registration before the activity is started. A successful login only redraws the grid;
        // the header is refreshed by onResume when the activity comes back to the front.
        loginLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                addButtonGrid(buttons)
            }
        }

        // RESULT_FIRST_USER from the settings screen requests a new login
        settingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result : ActivityResult ->
            if (result.resultCode == Activity.RESULT_FIRST_USER)
                // Only this code reopens login; any other result from settings, such as RESULT_OK
                // or RESULT_CANCELED, leaves the screen as it is.
                loginLauncher.launch(loginIntent)
        }

        userInfoLayout = findViewById(R.id.user_info_layout)
        // Tapping the user header opens settings through the same launcher as the settings card,
        // so both paths get the re-login handling.
        userInfoLayout.setOnClickListener {
            val settingsIntent = Intent(this, SettingsActivity::class.java)
            settingsLauncher.launch(settingsIntent)
        }

        // The buttons must exist before either branch below, because the saved-token branch draws
        // them at once and the login callback draws them later.
        setupButtons()

        val token = sharedPref.getString(getString(R.string.saved_token_key), null)

        // A missing key and an empty string both count as logged out.
        if (token.isNullOrEmpty()) {
            loginLauncher.launch(loginIntent)
        } else {
            Http.init(this)
            addButtonGrid(buttons)
            setUserData()
        }

        // Colours the status bar and uses the light-status-bar flag to switch its icons to dark
        // ones for contrast. Assigning systemUiVisibility replaces any other flags set on the
        // decor view.
        window.statusBarColor = resources.getColor(R.color.light_blue)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /**
     * Runs after onCreate and on each return to this screen, so profile values saved by login or
     * settings appear without recreating the activity.
     */
    override fun onResume() {
        super.onResume()
        setUserData()
    }

    private fun setupButtons() {
        // Local model that ties together a label, an icon resource, a deep-link URI and the
        // package that must handle that URI.
        data class ButtonModel(
            val title: String,
            val icon: Int,
            val uriString: String,
            val packageName: String
        )

        val app_btn_inbound = getString(R.string.app_btn_inbound)
        val app_btn_outbound = getString(R.string.app_btn_outbound)
        val app_btn_translocation = getString(R.string.app_btn_translocation)
        val app_btn_delivery = getString(R.string.app_btn_delivery)
        val app_btn_info = getString(R.string.app_btn_info)
        val app_btn_load = getString(R.string.app_btn_load)

        val buttonList = arrayOf(
                ButtonModel(app_btn_inbound, R.drawable.inbound, "belratro://inbound", "com.belratro.inbound"),
                ButtonModel(app_btn_outbound, R.drawable.outbound, "belratro://outbound", "com.belratro.outbound"),
                ButtonModel(app_btn_translocation, R.drawable.translocation, "belratro://translocation", "com.belratro.translocation"),
                ButtonModel(app_btn_delivery, R.drawable.delivery, "belratro://delivery", "com.belratro.delivery"),
                ButtonModel(app_btn_info, R.drawable.information, "belratro://info", "com.belratro.info"),
                ButtonModel(app_btn_load, R.drawable.shopping_basket, "belratro://load","com.belratro.load")
        )

        for (buttonMdl in buttonList) {
            val (title, icon, uriStr, packageNm) = buttonMdl
            /**
             * Apps are checked only once, here. A package installed while this activity is alive
             * gets no card until the activity is created again.
             */
            if (doesPackageExist(this, packageNm)) {
                val btn = AppButton(title, icon, {
                    val uri = Uri.parse(uriStr)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // Setting the package restricts the VIEW intent to that one app, so the token
                    // and account extras go only to it.
                    intent.setPackage(packageNm)
                    val args = arrayOf(R.string.saved_account_key,
                                       R.string.saved_email_key,
                                       R.string.saved_token_key,
                                       R.string.saved_root_url_key,
                                       R.string.default_warehouse_key)
                    // Each key is read when the card is tapped, not when the card is built, so
                    // values changed in settings are passed on. A key that was never saved is sent
                    // as a null string extra.
                    for (id in args) {
                        val key = getString(id)
                        intent.putExtra(key, sharedPref.getString(key, null))
                    }
                    val flags = arrayOf(R.string.dont_scan_product_inbound_key,
                                        R.string.dont_scan_product_outbound_key,
                                        R.string.required_delivery_scan_key,
                                        R.string.process_outbound_without_commit_key,
                                        R.string.pre_show_load_carrier_code_key,
                                        R.string.hide_onscreen_keyboard_key)
                    // Option switches are sent as booleans, with false for any key that was never
                    // saved.
                    for (id in flags) {
                        val key = getString(id)
                        intent.putExtra(key, sharedPref.getBoolean(key, false))
                    }
                    startActivity(intent)
                })
                buttons.add(btn)
            }
        }

        val title = getString(R.string.app_btn_config)
        // The settings card is always added last, after the app cards, so the list is never empty
        // and settings takes the final grid cell.
        buttons.add(AppButton(title, R.drawable.configuration, {
            settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
        }))
    }

    private fun addButtonGrid(buttonList: ArrayList<AppButton>) {
        val layout = findViewById<ViewGroup>(R.id.content_main)
        // Clears the previous grid first, so calling this again after each successful login
        // replaces the cards instead of stacking a second grid.
        layout.removeAllViews()

        val cols = 2
        // Rows are rounded up. For example, six installed apps plus settings give 7 cards, and
        // ceil(7 / 2) = 4 rows, with one card in the last row. The clamp to 1 only matters for an
        // empty list.
        var rows = kotlin.math.ceil(buttonList.size.toDouble() / cols).toInt()
        rows = if (rows < 1) 1 else rows

        val gridLayout = GridLayout(this)

        // Set the LayoutParams to match_parent for width and height without margins
        val gridParams = GridLayout.LayoutParams()
        gridParams.height = GridLayout.LayoutParams.MATCH_PARENT
        gridParams.width = GridLayout.LayoutParams.MATCH_PARENT
        gridParams.setMargins(0, 0, 0, 0)
        gridLayout.layoutParams = gridParams
        gridLayout.alignmentMode = GridLayout.ALIGN_BOUNDS
        gridLayout.rowCount = rows
        gridLayout.columnCount = cols

        // Add the buttons to the grid layout with equal weights
        for (b in buttonList) {
            val card = createButton(b)
            val buttonContent = createButtonContent(b)

            // A weight of 1 on both specs makes each column take an equal share of the grid's
            // width and each row an equal share of its height. UNDEFINED lets the grid place the
            // cards left to right, row by row.
            val rowParams = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
            val colParams = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
            val layoutParams = GridLayout.LayoutParams(rowParams, colParams)

            card.addView(buttonContent)
            gridLayout.addView(card, layoutParams)
        }
        layout.addView(gridLayout)
    }

    /**
     * Builds only the clickable card frame; its content comes from createButtonContent and is
     * added by addButtonGrid.
     */
    fun createButton(buttonData: AppButton): CardView {
        val cardView = MaterialCardView(this)

        cardView.cardElevation = 0f
        cardView.elevation = 0f
        cardView.useCompatPadding = true

        cardView.isClickable = true
        cardView.isFocusable = true
        cardView.strokeWidth = 1
        cardView.strokeColor = getColor(R.color.dark_blue_trans)
        // The card itself handles the tap and runs the button's onClick lambda.
        cardView.setOnClickListener {
            buttonData.onClick()
        }

        val layoutParams = FrameLayout.LayoutParams(
            0,
                FrameLayout.LayoutParams.WRAP_CONTENT,
        )
        layoutParams.gravity = Gravity.FILL
        layoutParams.setMargins(8, 8, 8, 8)
        cardView.layoutParams = layoutParams

        val typedValue = TypedValue()
        // Resolves the theme's selectable-item background so the card shows the standard touch
        // feedback as its foreground.
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        cardView.foreground = AppCompatResources.getDrawable(this, typedValue.resourceId)

        // Converts 16 dp to pixels, for example 32 px on a screen with density 2.0. The margins
        // above and the radius below are raw pixel values.
        val padding = (16 * resources.displayMetrics.density).toInt()
        cardView.setContentPadding(padding, padding, padding, padding)

        cardView.radius = 18F

        return cardView
    }

    private fun createButtonContent(buttonData: AppButton): LinearLayout {
        // The top row holds the app icon on the left, then a weighted Space that takes all
        // leftover width and pushes the open icon to the right edge.
        val container = LinearLayout(this)
        container.gravity = Gravity.CENTER

        val image = ImageView(this)
        val moreImage = ImageView(this)
        val space = Space(this)

        val drawable = resources.getDrawable(buttonData.image)
        image.setImageDrawable(drawable)
        moreImage.setImageDrawable(resources.getDrawable(R.drawable.open))

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        space.layoutParams = params
        container.addView(image)
        container.addView(space)
        container.addView(moreImage)

        val textView = TextView(this)
        val textLayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
        )
        textLayoutParams.gravity = Gravity.CENTER
        // The 25-pixel top margin separates the label from the icon row above it.
        textLayoutParams.setMargins(8, 25, 8, 8)
        textView.layoutParams = textLayoutParams
        textView.text = buttonData.text
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textView.setTextColor(resources.getColor(R.color.dark, theme))
        textView.textSize = 12f
        textView.setTypeface(null, Typeface.BOLD)

        // Stacks the icon row over the label in one vertical column, which the card from
        // createButton then wraps.
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.addView(container)
        content.addView(textView)

        return content
    }

    private fun chooseApp(deepLink: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(deepLink))
            startActivity(intent)
        }
        catch (e: Exception) {
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setUserData() {

        val usernameTxt = findViewById<TextView>(R.id.username_txt)
        val roleTxt = findViewById<TextView>(R.id.role_txt)
        val profileImageView = findViewById<ImageView>(R.id.profile_picture)

        // Each value falls back to "?" when it was never saved, so the header shows a placeholder
        // instead of an empty field.
        val avatarUrl = sharedPref.getString(getString(R.string.saved_avatar_url_key), "?")!!
        val displayName = sharedPref.getString(getString(R.string.saved_display_name_key), "?")
        val groups = sharedPref.getString(getString(R.string.saved_groups_key), "?")

        // Only an SVG data URI is rendered. java.util.Base64 needs API 26 (O), and any other
        // avatar form leaves the current picture unchanged.
        if (avatarUrl.startsWith("data:image/svg+xml;base64") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The Base64 payload of the data URI comes after the comma, so index 1 of the split is
            // decoded and read as SVG markup.
            val svgCode = String(Base64.getDecoder().decode(avatarUrl.split(",")[1]))
            val svg = SVG.getFromString(svgCode)

            // The bitmap takes the SVG's document size, with fractions truncated by toInt. An SVG
            // without one (no width and height, or percents, give -1) takes the picture's size.
            val bitmap = Bitmap.createBitmap(
                svg.documentWidth.toInt().takeIf { it > 0 } ?: profileImageView.layoutParams.width,
                svg.documentHeight.toInt().takeIf { it > 0 } ?: profileImageView.layoutParams.height,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)
            // Draws the SVG onto the bitmap, which then replaces the profile picture.
            svg.renderToCanvas(canvas)

            profileImageView.setImageBitmap(bitmap)
        }

        usernameTxt.text = displayName
        roleTxt.text = groups
    }
}

/**
 * Returns true when any application in the package manager's installed list has exactly this
 * package name. On Android 11 and later that list holds only packages visible to this app.
 */
fun doesPackageExist(
    context: Context,
    @Suppress("SameParameterValue") target: String
) = context.packageManager.getInstalledApplications(0).find { it.packageName == target } != null
