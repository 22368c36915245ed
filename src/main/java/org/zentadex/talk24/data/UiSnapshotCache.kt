/*
 * Keeps one profile snapshot and one store snapshot as JSON strings in a private SharedPreferences
 * file. Each write turns a snapshot into a JSONObject string under its own key and queues it with
 * apply. Each read parses that string back, fills absent fields with defaults, and returns null
 * when the key is missing or parsing throws. Avatar bytes are kept as Base64 text, and clear drops
 * both entries together.
 */
package org.zentadex.talk24.data

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.zentadex.talk24.model.UserLevelStatus

class UiSnapshotCache(
    context: Context,
) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Any JSON or Base64 error yields null instead of throwing. Missing text fields read as empty
     * strings, missing birth fields read as 0, and language falls back to "en".
     */
    fun readProfile(): ProfileSnapshot? = runCatching {
        // runCatching is inline, so this return exits readProfile itself and reports an absent
        // entry as null.
        val raw = preferences.getString(KEY_PROFILE, null) ?: return null
        val json = JSONObject(raw)
        ProfileSnapshot(
            jid = json.optString("jid"),
            nickname = json.optString("nickname"),
            bio = json.optString("bio"),
            avatar = json.optString("avatar").takeIf { it.isNotBlank() }?.let { Base64.decode(it, Base64.DEFAULT) },
            language = json.optString("language", "en"),
            gender = json.optString("gender"),
            birthDay = json.optInt("birthDay"),
            birthMonth = json.optInt("birthMonth"),
            birthYear = json.optInt("birthYear"),
            interests = json.optJSONArray("interests").toStringList(),
            recoveryEmail = json.optString("recoveryEmail"),
        )
    }.getOrNull()

    /**
     * A null avatar is stored as an empty string, which readProfile turns back into null. apply
     * makes the new value visible to reads at once but writes to disk later.
     */
    fun writeProfile(snapshot: ProfileSnapshot) {
        preferences.edit()
            .putString(
                KEY_PROFILE,
                JSONObject()
                    .put("jid", snapshot.jid)
                    .put("nickname", snapshot.nickname)
                    .put("bio", snapshot.bio)
                    .put("avatar", snapshot.avatar?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: "")
                    .put("language", snapshot.language)
                    .put("gender", snapshot.gender)
                    .put("birthDay", snapshot.birthDay)
                    .put("birthMonth", snapshot.birthMonth)
                    .put("birthYear", snapshot.birthYear)
                    .put("interests", JSONArray(snapshot.interests))
                    .put("recoveryEmail", snapshot.recoveryEmail)
                    .toString(),
            )
            .apply()
    }

    /**
     * If the "level" object is absent, the level fields take defaults: level 1, tier "bronze" and
     * 0 for the numbers.
     */
    fun readStore(): StoreSnapshot? = runCatching {
        val raw = preferences.getString(KEY_STORE, null) ?: return null
        val json = JSONObject(raw)
        val level = json.optJSONObject("level") ?: JSONObject()
        // The level status has no stored jid of its own, so it reuses the top-level jid.
        StoreSnapshot(
            jid = json.optString("jid"),
            walletBalance = json.optInt("walletBalance"),
            activeSubscriptions = json.optInt("activeSubscriptions"),
            levelStatus = UserLevelStatus(
                jid = json.optString("jid"),
                level = level.optInt("level", 1),
                tier = level.optString("tier", "bronze"),
                xp = level.optLong("xp"),
                rechargeXp = level.optLong("rechargeXp"),
                activityScore = level.optLong("activityScore"),
                updatedAt = level.optLong("updatedAt"),
            ),
        )
    }.getOrNull()

    /**
     * levelStatus.jid is not written. A snapshot whose two jids differ therefore reads back with
     * both set to snapshot.jid.
     */
    fun writeStore(snapshot: StoreSnapshot) {
        preferences.edit()
            .putString(
                KEY_STORE,
                JSONObject()
                    .put("jid", snapshot.jid)
                    .put("walletBalance", snapshot.walletBalance)
                    .put("activeSubscriptions", snapshot.activeSubscriptions)
                    .put(
                        "level",
                        JSONObject()
                            .put("level", snapshot.levelStatus.level)
                            .put("tier", snapshot.levelStatus.tier)
                            .put("xp", snapshot.levelStatus.xp)
                            .put("rechargeXp", snapshot.levelStatus.rechargeXp)
                            .put("activityScore", snapshot.levelStatus.activityScore)
                            .put("updatedAt", snapshot.levelStatus.updatedAt),
                    )
                    .toString(),
            )
            .apply()
    }

    /**
     * Removes every key in this preferences file, so both snapshots read as null afterwards.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * A null array gives an empty list. Blank entries are dropped, so ["a", "", " "] becomes
     * ["a"].
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optString(index).takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    private companion object {
        private const val PREFERENCES_NAME = "talk24_ui_snapshots"
        const val KEY_PROFILE = "profile"
        const val KEY_STORE = "store"
    }
}
