/*
 * Runs the app's sign-in screen, which finishes at once with an OK result when a token is already
 * saved and otherwise shows a three-page flow: a welcome page, a grid of server buttons and an
 * account, e-mail and password form. `changePageTo` switches pages by toggling visibility and
 * records the page in `currentPageIndex`, which the back button and system back both step down
 * from. The chosen server, entered account and e-mail, token, root URL and user profile are all
 * kept in one private `SharedPreferences` file. A scanned QR code and a password login both end in
 * `handleSuccessfulLogin`, which stores the token, fetches the current user and then finishes the
 * activity.
 */
package com.belratro.splash

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.Http
import com.belratro.splash.models.UserData
import com.google.android.material.card.MaterialCardView

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.ceil

class LoginActivity : AppCompatActivity() {
    /**
     * Page shown now: 0 is welcome, 1 is server selection, 2 is the credentials form;
     * `changePageTo` is the only place that sets it.
     */
    private var currentPageIndex = 0

    /**
     * Private preferences that carry the chosen server, the prefilled account and e-mail, and the
     * token across launches.
     */
    private lateinit var sharedPref: SharedPreferences

    private lateinit var welcomeContent: ConstraintLayout
    private lateinit var scanQRCodeBtn: Button
    private lateinit var toServerSelectionBtn: Button

    private lateinit var serverSelectContent: ConstraintLayout
    private lateinit var contactAdminMsg: TextView
    private lateinit var emailPasswordContent: ConstraintLayout

    private lateinit var backBtn: Button
    private lateinit var loginInfoTxt: TextView
    private lateinit var subInfoTxt: TextView
    private lateinit var divider: View

    private lateinit var loginAccount: CustomTextInput
    private lateinit var loginEmail: CustomTextInput
    private lateinit var loginPassword: CustomTextInput
    private lateinit var loginBtn: Button
    private lateinit var loginErrorTxt: TextView
    private lateinit var loginProgress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPref = applicationContext.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )

        // Checked before `setContentView`, so a signed-in user gets no layout, no view lookups and
        // no `Http.init`: the activity closes with `RESULT_OK` straight away.
        val token = sharedPref.getString(getString(R.string.saved_token_key), null)
        if (!token.isNullOrEmpty()) {
            switchToMainApp()
            return
        }

        setContentView(R.layout.activity_login)

        Http.init(this)

        // White status bar; the light-status-bar flag makes its icons dark so they stay visible.
        window?.statusBarColor = resources.getColor(R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        loginInfoTxt = findViewById(R.id.login_info_txt)
        subInfoTxt = findViewById(R.id.sub_info_txt)

        backBtn = findViewById(R.id.back_btn)
        backBtn.setOnClickListener {
            changePageTo(currentPageIndex - 1)
        }
        divider = findViewById(R.id.divider)

        welcomeContent = findViewById(R.id.welcome_content)
        scanQRCodeBtn = findViewById(R.id.scan_qr_code_btn)
        scanQRCodeBtn.setOnClickListener {
            openQRCodeScanner()
        }
        toServerSelectionBtn = findViewById(R.id.to_server_select_btn)
        toServerSelectionBtn.setOnClickListener {
            changePageTo(1)
        }

        serverSelectContent = findViewById(R.id.server_select_content)
        contactAdminMsg = findViewById(R.id.contact_admin_msg)

        emailPasswordContent = findViewById(R.id.email_password_content)
        loginAccount = findViewById(R.id.login_account)
        loginEmail = findViewById(R.id.login_email)
        loginPassword = findViewById(R.id.login_password)
        loginBtn = findViewById(R.id.login_btn)
        loginProgress = findViewById(R.id.login_progress)
        loginErrorTxt = findViewById(R.id.error_txt)

        // Prefills the account and e-mail saved by the last `performLogin`; the defaults are used
        // when nothing has been saved yet.
        loginAccount.text = sharedPref.getString(getString(R.string.saved_account_key), "")
        loginEmail.text = sharedPref.getString(getString(R.string.saved_email_key), "")

        loginBtn.setOnClickListener {
            performLogin()
        }
        // Only key-down of Enter submits, so one press does not log in twice (once on down, once
        // on up); other keys return false and reach the field normally.
        loginPassword.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                performLogin()
                true
            } else {
                false
            }
        }

        // A server saved earlier skips the welcome and server pages and opens the form directly;
        // without one the flow starts at the welcome page.
        val server = sharedPref.getString(getString(R.string.saved_server_key), "")
        if (server.isNullOrEmpty()) {
            changePageTo(0)
        } else {
            changePageTo(2)
        }


        // Asked on every creation while the camera is not granted; request code 1 is what
        // `onRequestPermissionsResult` matches on.
        if (checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                1
            )
            return
        }
    }

    /**
     * Converts a dp count to whole pixels by scaling with the screen density and truncating, e.g.
     * 50 dp at density 2.625 gives 131.25, then 131 px.
     */
    private fun Int.toPixels(): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Margins are given in dp and converted; if the view's layout params carry no margins the call
     * changes nothing.
     */
    private fun setMargins(
        view: View, leftDp: Int = 0, topDp: Int = 0, rightDp: Int = 0, bottomDp: Int = 0
    ) {
        val leftPx = leftDp.toPixels()
        val topPx = topDp.toPixels()
        val rightPx = rightDp.toPixels()
        val bottomPx = bottomDp.toPixels()

        val p = view.layoutParams
        if (p is ViewGroup.MarginLayoutParams) {
            p.setMargins(leftPx, topPx, rightPx, bottomPx)
            view.requestLayout()
        }
    }


    /**
     * Each branch sets the visibility of all three content panels and the shared header views, so
     * a page looks the same whichever page it is reached from; an index outside 0..2 only updates
     * `currentPageIndex`.
     */
    private fun changePageTo(pageIndex: Int) {
        currentPageIndex = pageIndex
        when (pageIndex) {
            0 -> {
                welcomeContent.visibility = View.VISIBLE
                serverSelectContent.visibility = View.GONE
                emailPasswordContent.visibility = View.GONE

                loginInfoTxt.text =
                    getString(R.string.scan_qr_code_or_select_correct_server)

                backBtn.visibility = View.GONE

                // The welcome page shows the app name and version in place of a step counter, e.g.
                // "name v1.2".
                subInfoTxt.text = String.format("%s v%s", getString(R.string.app_name), BuildConfig.VERSION_NAME)
                setMargins(subInfoTxt, 0, 50, 0, 0)

                divider.visibility = View.GONE
                contactAdminMsg.visibility = View.GONE

            }
            1 -> {
                welcomeContent.visibility = View.GONE
                serverSelectContent.visibility = View.VISIBLE
                emailPasswordContent.visibility = View.GONE

                loginInfoTxt.text =
                    getString(R.string.select_the_server_you_need_to_connect_to)

                backBtn.visibility = View.VISIBLE

                subInfoTxt.text = getString(R.string.login_1_out_of_2)
                setMargins(subInfoTxt, 0, 20, 0, 0)

                divider.visibility = View.VISIBLE
                contactAdminMsg.visibility = View.VISIBLE



                // Each name is both a button label and the server key saved on click;
                // `performLogin` uses it as the first host label of the login address.
                val servers = listOf(
                    "Login",
                    "L8",
                    "L7",
                    "L6",
                    "L5",
                    "L4",
                    "L3",
                    "L2",
                    "L1",
                    "L0",
                    "test",
                    "dev",
                )

                // Each lambda captures its own server name through `it`, so a button saves exactly
                // the name it shows.
                val buttonList: MutableList<AppButton> = mutableListOf()
                servers.forEach {
                    buttonList.add(
                        AppButton(
                            it,
                            R.drawable.database,
                            {
                                sharedPref.edit {
                                    putString(getString(R.string.saved_server_key), it)
                                }
                                // The credentials page reads the server back from preferences for
                                // its title, so it must be saved before the page is switched.
                                changePageTo(2)
                            }
                        )
                    )
                }

                // Rebuilt on every visit to page 1; `addButtonGrid` clears the container first, so
                // returning here does not stack a second grid.
                addButtonGrid(buttonList)

            }
            2 -> {
                welcomeContent.visibility = View.GONE
                serverSelectContent.visibility = View.GONE
                emailPasswordContent.visibility = View.VISIBLE

                // The format string receives the saved server name, or an empty string if none is
                // stored.
                loginInfoTxt.text =
                    String.format(
                        getString(R.string.sign_in_to_x_use_your_login_credentials),
                        sharedPref.getString(
                            getString(R.string.saved_server_key),
                            ""
                        )
                    )

                backBtn.visibility = View.VISIBLE

                subInfoTxt.text = getString(R.string.login_2_out_of_2)
                setMargins(subInfoTxt, 0, 20, 0, 0)

                divider.visibility = View.VISIBLE
                contactAdminMsg.visibility = View.GONE

            }
        }
    }

    /**
     * Builds the clickable outlined card for one server; its child content comes from
     * `createButtonContent` and is attached in `addButtonGrid`.
     */
    private fun createButton(buttonData: AppButton): CardView {
        val cardView = MaterialCardView(this)
        cardView.cardElevation = 0F
        cardView.elevation = 0F
        cardView.useCompatPadding = true
        cardView.isClickable = true
        cardView.isFocusable = true
        cardView.strokeWidth = 1
        cardView.strokeColor = getColor(R.color.dark_blue_trans)
        
        
        cardView.setOnClickListener {
            buttonData.onClick()
        }

        val cvLayoutParams = FrameLayout.LayoutParams(
            0, // width
            FrameLayout.LayoutParams.WRAP_CONTENT // height
        )
        cvLayoutParams.gravity = Gravity.FILL
        cvLayoutParams.setMargins(8, 8, 8, 8)

        cardView.layoutParams = cvLayoutParams


        val outValue = TypedValue()
        // Resolves the theme's selectable background so the card shows the standard press ripple
        // as its foreground.
        theme.resolveAttribute(
            android.R.attr.selectableItemBackground,
            outValue,
            true
        )
        cardView.foreground = AppCompatResources.getDrawable(
            this,
            outValue.resourceId
        )


        // 16 dp of inner padding converted by hand, e.g. at density 3.0 this is 48 px on every
        // side.
        val density = resources.displayMetrics.density
        val border = (16 * density).toInt()
        cardView.setContentPadding(border, border, border, border)

        cardView.radius = 18F

        return cardView
    }

    /**
     * Lays out a column: a row holding the button's icon at the left and the open icon at the
     * right, then the bold label below it.
     */
    private fun createButtonContent(buttonData: AppButton): LinearLayout {
        val row = LinearLayout(this)
        row.gravity = Gravity.CENTER

        val image = ImageView(this)
        val moreImage = ImageView(this)
        val sp = Space(this)

        image.setImageDrawable(resources.getDrawable(buttonData.image))
        moreImage.setImageDrawable(resources.getDrawable(R.drawable.open))
        // The weight of 1 makes the empty `Space` take all spare width in the row, pushing the
        // open icon to the far edge.
        val param = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        )
        sp.layoutParams = param

        row.addView(image)
        row.addView(sp)
        row.addView(moreImage)

        val tv = TextView(this)
        val tvLayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        tvLayoutParams.gravity = Gravity.CENTER
        tvLayoutParams.setMargins(8, 25, 8, 8)
        tv.layoutParams = tvLayoutParams
        tv.text = buttonData.text
        tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
        tv.setTextColor(
            resources.getColor(R.color.dark, theme)
        )
        tv.textSize = 10F
        tv.setTypeface(null, Typeface.BOLD)

        val col = LinearLayout(this)
        col.orientation = LinearLayout.VERTICAL
        col.addView(row)
        col.addView(tv)

        return col
    }

    /**
     * Replaces the whole content of the server panel with a two-column grid holding one card per
     * entry, in list order.
     */
    private fun addButtonGrid(buttonList: List<AppButton>) {
        val viewGroupContainer = findViewById<ViewGroup>(R.id.server_select_content)
        viewGroupContainer.removeAllViews()

        val columns = 2

        // The row count is at least 1, so an empty list still gives a valid grid; for the 12
        // servers it is 12 / 2 = 6 rows.
        var rows = ceil(buttonList.size / columns + 0.0).toInt()
        if (rows < 1) rows = 1

        val grid = GridLayout(this)
        val layoutParams: GridLayout.LayoutParams = GridLayout.LayoutParams()
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        layoutParams.setMargins(0, 0, 0, 0)
        grid.layoutParams = layoutParams
        grid.alignmentMode = GridLayout.ALIGN_BOUNDS
        grid.rowCount = rows
        grid.columnCount = columns

        buttonList.forEach {
            val b = createButton(it)
            val bContent = createButtonContent(it)
            // Undefined start with weight 1 lets the grid place cards left to right, row by row,
            // and share spare space equally among columns and rows.
            val rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
            val colSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
            val gp = GridLayout.LayoutParams(rowSpec, colSpec)
            b.addView(bContent)
            grid.addView(b, gp)
        }

        viewGroupContainer.addView(grid)
    }

    private fun openQRCodeScanner() {

        // The callback is registered before the scanner starts, so it is in place when the scanner
        // delivers a code.
        CameraBarCodeScannerActivityCallbackManager.setCallback {
            // A code that isn't JSON, or has no token, is no login: it is reported and nothing is saved
            val loginJson = try { JSONObject(it) } catch (e: JSONException) { null }
            if (loginJson != null && loginJson.has("token")) {
                handleSuccessfulLogin(loginJson)
            } else {
                Toast.makeText(this, R.string.error_qr_code, Toast.LENGTH_LONG).show()
            }
        }

        val intent = Intent(this, CameraBarcodeScannerActivity::class.java)
        startActivity(intent)

    }

    /**
     * Locks the form and shows the spinner while a request is in flight, so a second submit cannot
     * start a parallel login.
     */
    private fun disableLoginForm() {
        loginAccount.isEnabled = false
        loginEmail.isEnabled = false
        loginPassword.isEnabled = false
        loginBtn.isEnabled = false
        loginProgress.visibility = View.VISIBLE
    }

    private fun enableLoginForm() {
        loginAccount.isEnabled = true
        loginEmail.isEnabled = true
        loginPassword.isEnabled = true
        loginBtn.isEnabled = true
        loginProgress.visibility = View.INVISIBLE
    }

    /**
     * Called from the button and the Enter key; the form stays disabled on success, since the flow
     * continues into `handleSuccessfulLogin` and closes the activity.
     */
    private fun performLogin() {
        disableLoginForm()
        clearError()

        val account = loginAccount.text.toString().trim()
        val email = loginEmail.text.toString().trim()
        val server = sharedPref.getString(getString(R.string.saved_server_key), "")

        // Saved before the request is sent, so the fields come back prefilled even after a failed
        // attempt; the server is written back unchanged.
        sharedPref.edit {
            putString(getString(R.string.saved_account_key), account)
            putString(getString(R.string.saved_email_key), email)
            putString(getString(R.string.saved_server_key), server)
        }

        val params = JSONObject()
        params.put("account", account)
        params.put("email", email)
        // The password is sent in the request body and is never written to preferences.
        params.put("password", loginPassword.text.toString())

        val loginUrl = "https://$server.portal.example/api/login/"

        // The request runs asynchronously; on failure the error message is shown and the form
        // unlocked so the user can retry.
        val loginRequest = JsonObjectRequest(
            Request.Method.POST,
            loginUrl,
            params,
            { loginJson ->
                handleSuccessfulLogin(loginJson)
            },
            { error ->
                showError(Http.getErrorMsg(error))
                enableLoginForm()
            },
        )

        // Sent through the shared queue set up by `Http.init` in `onCreate`.
        Http.queue.add(loginRequest)
    }

    /**
     * Shared by the QR callback and the password response; both give a JSON object that must
     * contain `token`.
     */
    private fun handleSuccessfulLogin(loginJson: JSONObject) {
        Toast.makeText(applicationContext, "Login ok", Toast.LENGTH_SHORT).show()

        sharedPref.edit {
            // `optString` yields an empty string for a missing or empty `root_url`, in which case
            // the `server` field is stored as the root URL instead.
            if (loginJson.optString("root_url").isNotEmpty()) {
                putString(getString(R.string.saved_root_url_key), loginJson.get("root_url").toString())
            } else {
                putString(getString(R.string.saved_root_url_key), loginJson.get("server").toString())
            }
            putString(getString(R.string.saved_token_key), loginJson.get("token").toString())
        }

        // Read straight after the edit; `apply` updates the in-memory preferences at once, so the
        // new root URL is already visible here.
        val rootUrlStr = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        // Example: a root URL "r" gives "r/api/v1/users/user/current/".
        val userDataUrl = Uri.parse("$rootUrlStr/api/v1/users/user/current/").toString()
        Http.makeApiGETRequest(
            context = this,
            url = userDataUrl,
            onDataLoad = { userJsonObject ->
                val userData = UserData.fromJson(userJsonObject)
                sharedPref.edit {
                    putString(
                        getString(R.string.saved_avatar_url_key),
                        userData.avatarUrl
                    )
                    putString(
                        getString(R.string.saved_display_name_key),
                        userData.displayName
                    )
                    // Groups are stored as one string, e.g. a user in "a" and "b" gets "a, b".
                    putString(
                        getString(R.string.saved_groups_key),
                        userData.groups.joinToString(", ")
                    )
                }
            },
            onError = {
                Toast.makeText(this, it.toString(), Toast.LENGTH_SHORT).show()
            },
            onCompleted = {
                switchToMainApp()
            },
        )
    }

    /**
     * Takes a string resource id, which is what `Http.getErrorMsg` returns in the login error
     * path.
     */
    private fun showError(resId: Int) {
        loginErrorTxt.visibility = View.VISIBLE
        loginErrorTxt.text = getString(resId)
    }

    private fun clearError() {
        loginErrorTxt.visibility = View.GONE
        loginErrorTxt.text = ""
    }

    /**
     * The result carries no data; the caller learns only that sign-in succeeded.
     */
    private fun switchToMainApp() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Super is not called, so on the welcome page the back press is consumed and nothing happens;
     * on other pages it steps back one page.
     */
    override fun onBackPressed() {
        if (currentPageIndex > 0) {
            changePageTo(currentPageIndex - 1)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // An interrupted request delivers empty results
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG)
                    .show()
                // Restarts in place, so that the sign-in's result still reaches the launcher
                recreate()

            } else {
                Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show()
                // Without the camera only the scan is lost; e-mail and password still sign in
                scanQRCodeBtn.isEnabled = false
            }
        }
    }
}
