/*
 * Checks the sign-in screen: its welcome page, the server grid, a password sign-in against the
 * mock portal, the messages for failed sign-ins, sign-in by a QR code from the camera, and the
 * camera permission request. Server, account and email are saved before the activity is built, so
 * it opens prefilled and on the password page. Network answers come from PortalTest's answers map.
 * Host.idleUntil runs the main looper until the asynchronous outcome is visible.
 */
package com.belratro.splash

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : PortalTest() {
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private fun LoginActivity.shown(id: Int) = findViewById<View>(id).isShown
    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun LoginActivity.input(id: Int) = findViewById<CustomTextInput>(id)

    @Test
    fun welcomePageShowsTheVersionAndBothWays() {
        val login = login()
        assertEquals(login.getString(R.string.scan_qr_code_or_select_correct_server), login.text(R.id.login_info_txt))
        // The subtitle joins the app's name and its version, both fixed in this expectation.
        assertEquals("Belratro v2.0.13", login.text(R.id.sub_info_txt))
        assertTrue(login.shown(R.id.scan_qr_code_btn) && login.shown(R.id.to_server_select_btn))
        assertFalse(login.shown(R.id.back_btn))
    }

    @Test
    fun serverCardSavesTheServerAndBackGoesOnePageBack() {
        val login = login()
        login.findViewById<View>(R.id.to_server_select_btn).performClick()
        val grid = login.findViewById<ViewGroup>(R.id.server_select_content)
        // The grid lists a Login header, then the servers from L8 down to L0, then test and dev,
        // in layout order.
        assertEquals(listOf("Login", "L8", "L7", "L6", "L5", "L4", "L3", "L2", "L1", "L0", "test", "dev"), Host.texts(grid))
        // Tapping a card saves its name and moves to the password page, whose info text names the
        // server.
        Host.tap(grid, "L5")
        assertEquals("L5", saved(R.string.saved_server_key))
        assertTrue(login.text(R.id.login_info_txt).contains("L5") && login.shown(R.id.login_password))
        // The back button and the system back each go one page back: from password to the server
        // grid, then from the grid to welcome.
        login.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(login.shown(R.id.server_select_content))
        login.onBackPressed()
        assertTrue(login.shown(R.id.welcome_content))
    }

    @Test
    fun signInSavesTheSessionAndReturnsOk() {
        save(R.string.saved_server_key to "L5", R.string.saved_account_key to "acme", R.string.saved_email_key to "anna@acme.example")
        // The login answer gives the token and the root URL; the user request then goes to that
        // root, which is the same mock server here.
        answers["/api/login/"] = json("""{"token":"t1","root_url":"$root"}""")
        answers["/api/v1/users/user/current/"] = json(USER)
        val login = login()
        assertEquals("acme", login.input(R.id.login_account).text)
        assertEquals("anna@acme.example", login.input(R.id.login_email).text)
        login.input(R.id.login_password).text = "pallet42"
        login.findViewById<View>(R.id.login_btn).performClick()
        // While the request runs, the password field is disabled and the progress is shown.
        assertFalse(login.input(R.id.login_password).editText!!.isEnabled)
        assertTrue(login.shown(R.id.login_progress))

        Host.idleUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Requests are taken in arrival order. First comes the login POST, whose JSON body carries
        // account, email and password; then the user request with the new token.
        val post = portal.takeRequest()
        assertEquals("/api/login/", post.path)
        val sent = JSONObject(post.body.readUtf8())
        assertEquals(listOf("acme", "anna@acme.example", "pallet42"), listOf("account", "email", "password").map(sent::getString))
        assertEquals("Token t1", portal.takeRequest().getHeader("Authorization"))
        assertEquals("t1", saved(R.string.saved_token_key))
        assertEquals(root, saved(R.string.saved_root_url_key))
        assertEquals(AVATAR, saved(R.string.saved_avatar_url_key))
        assertEquals("Anna Berg", saved(R.string.saved_display_name_key))
        // The groups are saved as their JSON objects joined by a comma and a space, not as their
        // names.
        assertEquals("""{"name":"Inbound"}, {"name":"Outbound"}""", saved(R.string.saved_groups_key))
    }

    @Test
    fun failedSignInByEnterShowsItsMessageAndEnablesTheForm() {
        save(R.string.saved_server_key to "L5")
        val login = login()
        val password = login.input(R.id.login_password)
        password.text = "wrong"
        // Sends only the key-down of Enter to the password field, waits for the error and checks
        // that the form is enabled again.
        fun enter(): String {
            password.editText!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            Host.idleUntil { login.shown(R.id.error_txt) }
            assertTrue(login.findViewById<View>(R.id.login_btn).isEnabled && password.editText!!.isEnabled)
            return login.text(R.id.error_txt)
        }
        // A 400 maps to wrong credentials and a 500 to a server error. A non-JSON body with the
        // default status 200 maps to a parse error.
        val cases = mapOf(
            json("""{"non_field_errors":["Unable to log in"]}""").setResponseCode(400) to R.string.error_wrong_credentials,
            json("{}").setResponseCode(500) to R.string.error_server,
            json("<html>") to R.string.error_parse,
        )
        for ((answer, message) in cases) {
            answers["/api/login/"] = answer
            assertEquals(login.getString(message), enter())
        }
        // With the server shut down the connection fails, which must be reported as no connection.
        portal.shutdown()
        assertEquals(login.getString(R.string.error_no_connection), enter())
    }

    @Test
    fun qrCodeFromTheCameraSignsInWithItsServerAndOtherCodesAreReported() {
        answers["/api/v1/users/user/current/"] = json(USER)
        val login = login()
        login.findViewById<View>(R.id.scan_qr_code_btn).performClick()
        // Neither a plain code nor JSON with only a server is taken; each shows the QR error
        // toast, and no token is saved.
        for (code in listOf("PALLET-0042", """{"server":"$root"}""")) {
            CameraBarCodeScannerActivityCallbackManager.onScanned(code)
            assertEquals(login.getString(R.string.error_qr_code), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(null, saved(R.string.saved_token_key))
        // The scan button started the scanner; the codes above went to the handler the sign-in
        // registered.
        val intent = shadowOf(login).nextStartedActivity
        val scanner = Robolectric.buildActivity(CameraBarcodeScannerActivity::class.java, intent).setup().get()
        val camera = scanner.camera!!
        val size = camera.parameters.previewSize
        val pixels = size.width * size.height
        // The code is drawn at the preview's full size, so each pixel maps to one luminance byte.
        val qr = QRCodeWriter().encode("""{"token":"q1","server":"$root"}""", BarcodeFormat.QR_CODE, size.width, size.height)
        // Byte i is pixel x = i % width, y = i / width. Luminance is 0 for dark modules and -1
        // (255) for light. It is followed by half as many chroma bytes at -128 (neutral 128); for
        // example, 640x480 gives 460800 bytes.
        val frame = ByteArray(pixels * 3 / 2) { i ->
            if (i >= pixels) -128 else if (qr[i % size.width, i / size.width]) 0 else -1
        }
        // Delivering the frame decodes it at once, so the scanner is finishing right after.
        shadowOf(camera).invokePreviewCallback(frame)
        assertTrue(scanner.isFinishing)

        // The handler signs in with the token and server from the code, then loads the current
        // user from that server.
        Host.idleUntil { login.isFinishing }
        assertEquals("q1", saved(R.string.saved_token_key))
        assertEquals(root, saved(R.string.saved_root_url_key))
        assertEquals("Anna Berg", saved(R.string.saved_display_name_key))
    }

    @Test
    fun cameraPermissionIsAskedGrantedRestartsInPlaceDeniedKeepsTheSignIn() {
        val granted = login()
        // Building the sign-in asks for exactly one permission, the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(granted).lastRequestedPermission.requestedPermissions.single())
        // The result comes back with request code 1; a grant neither finishes nor restarts the
        // sign-in.
        granted.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(granted.isFinishing)
        assertFalse(restarted(granted))

        val denied = login()
        denied.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(denied.isFinishing)
        // A denial keeps the screen and turns off only the scan button.
        assertFalse(denied.findViewById<View>(R.id.scan_qr_code_btn).isEnabled)
        assertTrue(denied.findViewById<View>(R.id.to_server_select_btn).isEnabled)
    }

    /**
     * Drains every started intent and looks for one that reopens the sign-in.
     */
    private fun restarted(login: LoginActivity) = generateSequence { shadowOf(login).nextStartedActivity }
        .any { it.component?.className == LoginActivity::class.java.name }
}
