package com.melleto.main

import android.content.Context

/** FE auth values kept in the app's SharedPreferences; a null value removes the stored one. */
class Preferences(context: Context) {
    private val prefs = context.getSharedPreferences("fe_preferences", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = put("token", value)
    var license: String?
        get() = prefs.getString("license", null)
        set(value) = put("license", value)
    var codeSecurity: String?
        get() = prefs.getString("codeSecurity", null)
        set(value) = put("codeSecurity", value)
    var passwordCertificate: String?
        get() = prefs.getString("passwordCertificate", null)
        set(value) = put("passwordCertificate", value)

    /** Removes the token, licence, QR security code and certificate password. */
    fun clearFeAuth() {
        prefs.edit().remove("token").remove("license").remove("codeSecurity").remove("passwordCertificate").apply()
    }

    private fun put(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
