/*
 * Pairs a printer's UUID with its short code, parses both from a JSON object, and uses the code
 * alone as its string form.
 */
package com.belratro.splash.models

import java.util.UUID

import org.json.JSONObject

class Printer(val id: UUID, val code: String) {

    override fun toString(): String {
        return code
    }

    companion object {
        fun fromJson(json: JSONObject): Printer {
            return Printer(
                UUID.fromString(json.optString("id")),
                json.optString("code")
            )
        }
    }

}
