/*
 * Mutable branding and login-screen settings. They start from built-in defaults and are updated in
 * place by applyJson. Most fields take the JSON value when the key is present and keep their
 * current value otherwise, so repeated calls stack updates on top of each other. Home and logo
 * paths are accepted only as host-relative paths; an invalid value falls back to a fixed default,
 * not to the previous value.
 */
package app.bridge;

import org.json.JSONObject;

/** Konfigurasi tampilan aplikasi dengan nilai bawaan yang dapat ditimpa dari JSON. */
public final class BrandConfig {
    /**
     * These defaults stay in effect until applyJson supplies other values.
     */
    public String brandName            = "Tokoria";
    public String tagline              = "Jual beli apa saja, lebih dekat.";
    public String loginTitle           = "Selamat datang";
    public String loginSubtitle        = "Masuk untuk melanjutkan jual beli di Tokoria.";
    public String identifierLabel      = "Email atau nomor HP";
    public String loginButtonLabel     = "Masuk";
    public String announcement         = "";
    public boolean showGoogleLogin     = true;
    public boolean showGuestButton     = true;
    public String guestButtonLabel     = "Jelajahi tanpa masuk";
    public String registerPrompt       = "Belum punya akun?";
    public String registerLabel        = "Daftar sekarang";
    public String primaryColor         = "#123c32";
    public String primaryDarkColor     = "#0c2a23";
    public String accentColor          = "#d8b26c";
    public String backgroundColor      = "#f7f4ed";
    public String homePath             = "/";
    public String appCss               = "";
    public int latestVersionCode       = 0;
    public int minVersionCode          = 0;
    public String updateMessage        = "Versi baru aplikasi Tokoria sudah tersedia.";
    public String logoUrl              = "";

    public final void applyJson(JSONObject j) {
        // Each optString or optBoolean call uses the field's current value as its fallback, so an
        // absent key leaves that field unchanged.
        brandName           = j.optString("brandName", brandName);
        tagline             = j.optString("tagline", tagline);
        loginTitle          = j.optString("loginTitle", loginTitle);
        loginSubtitle       = j.optString("loginSubtitle", loginSubtitle);
        identifierLabel     = j.optString("identifierLabel", identifierLabel);
        loginButtonLabel    = j.optString("loginButtonLabel", loginButtonLabel);
        announcement        = j.optString("announcement", announcement);
        showGoogleLogin     = j.optBoolean("showGoogleLogin", showGoogleLogin);
        showGuestButton     = j.optBoolean("showGuestButton", showGuestButton);
        guestButtonLabel    = j.optString("guestButtonLabel", guestButtonLabel);
        registerPrompt      = j.optString("registerPrompt", registerPrompt);
        registerLabel       = j.optString("registerLabel", registerLabel);
        primaryColor        = j.optString("primaryColor", primaryColor);
        primaryDarkColor    = j.optString("primaryDarkColor", primaryDarkColor);
        accentColor         = j.optString("accentColor", accentColor);
        backgroundColor     = j.optString("backgroundColor", backgroundColor);
        // Hanya path relatif (diawali satu "/") yang diterima.
        String home = j.optString("homePath", homePath);
        homePath = (home.startsWith("/") && !home.startsWith("//")) ? home : "/";
        appCss              = j.optString("appCss", appCss);
        // Absent keys keep the current version codes and update message.
        latestVersionCode   = j.optInt("latestVersionCode", latestVersionCode);
        minVersionCode      = j.optInt("minVersionCode", minVersionCode);
        updateMessage       = j.optString("updateMessage", updateMessage);
        // isNull is true both for a missing key and for a JSON null. So unlike the other fields, a
        // call without logoUrl clears it to "".
        String logo = j.isNull("logoUrl") ? "" : j.optString("logoUrl", "");
        // Same rule as homePath, but the fallback is empty. "/logo.png" is kept, while
        // "//cdn/logo.png" becomes "".
        logoUrl = (logo.startsWith("/") && !logo.startsWith("//")) ? logo : "";
    }
}
