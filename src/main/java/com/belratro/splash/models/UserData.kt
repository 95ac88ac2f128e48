/*
 * Parses a user's display name, avatar URL, groups and UUID from a JSON object into read-only
 * fields.
 */
package com.belratro.splash.models

import java.util.UUID

import org.json.JSONObject

class UserData(
    val displayName: String,
    val avatarUrl: String,
    val groups: List<String>,
    val id: UUID
) {

    companion object {
        fun fromJson(json: JSONObject): UserData {
            val groups = mutableListOf<String>()
            val jsonArray = json.optJSONArray("groups")
            for (i in 0 until jsonArray.length()) {
                // Each group must be a JSON object and is kept as its whole serialized text, not
                // one field.
                groups.add(jsonArray.getJSONObject(i).toString())
            }
            return UserData(
                json.optString("display_name"),
                json.optString("avatar_url"),
                groups,
                UUID.fromString(json.optString("id")),
            )
        }
    }

}
