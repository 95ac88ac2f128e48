package com.belratro.core

import android.content.Context

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

/**
 * The app's one Volley request queue and its helpers for the portal's API.
 */
object Http {
    /** Set by init, or beforehand by whoever hosts the app with a queue of its own. */
    lateinit var queue: RequestQueue

    fun init(context: Context) {
        if (!::queue.isInitialized) {
            queue = Volley.newRequestQueue(context.applicationContext)
        }
    }

    /** The string resource that tells the user what failed. */
    fun getErrorMsg(error: VolleyError): Int {
        val status = error.networkResponse?.statusCode ?: 0
        return when {
            error is TimeoutError -> R.string.error_timeout
            error is NetworkError -> R.string.error_no_connection
            error is AuthFailureError || status in 400..499 -> R.string.error_wrong_credentials
            error is ServerError -> R.string.error_server
            error is ParseError -> R.string.error_parse
            else -> R.string.error_unknown
        }
    }

    /** A GET of a JSON object, sent with the saved token; onCompleted runs after either answer. */
    fun makeApiGETRequest(
        context: Context,
        url: String,
        onDataLoad: (JSONObject) -> Unit,
        onError: (VolleyError) -> Unit,
        onCompleted: () -> Unit,
    ) {
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        val request = object : JsonObjectRequest(
            Request.Method.GET, url, null,
            { onDataLoad(it); onCompleted() },
            { onError(it); onCompleted() },
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val token = sharedPref.getString(context.getString(R.string.saved_token_key), null)
                return hashMapOf("Authorization" to "Token $token")
            }
        }
        queue.add(request)
    }
}
