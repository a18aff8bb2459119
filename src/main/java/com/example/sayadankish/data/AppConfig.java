package com.example.sayadankish.data;

/**
 * Switches every URL the app uses between the local network host and the internet host, chosen
 * once by IS_DEVELOPMENT, unless the system property BASE_URL_PROPERTY names another base.
 */
public class AppConfig {

    // آدرس اصلی پروژه در هاست اینترنت
    private static final String BASE_URL_PROD = "https://www.app-host.example";

    // آدرس سیستم توسعه در شبکه محلی (برای تست محلی از طریق اتصال وای‌فای گوشی)
    private static final String BASE_URL_DEV = "http://192.168.1.15/webapp";

    // سوییچ حالت توسعه یا تولید برای کل اپلیکیشن
    public static final boolean IS_DEVELOPMENT = false;

    // A run or a test on another machine points the app there (no trailing slash); read at each call.
    public static final String BASE_URL_PROPERTY = "sayadankish.baseUrl";

    // تعیین آدرس روت پروژه بر اساس سوییچ بالا
    public static String getBASE_URL() {
        // Both bases have no trailing slash, so each path getter below adds one that starts with a
        // slash.
        String override = System.getProperty(BASE_URL_PROPERTY);
        if (override != null) return override;
        return IS_DEVELOPMENT ? BASE_URL_DEV : BASE_URL_PROD;
    }

    // دامنه پایه برای ست کردن کوکی‌های امنیتی
    public static String getDomain() {
        if (IS_DEVELOPMENT) {
            return "192.168.1.15";
        } else {
            return "www.app-host.example";
        }
    }

    public static String getHomeUrl() {
        return getBASE_URL() + "/dashboard.php";
    }

    public static String getLoginUrl() {
        return getBASE_URL() + "/login.php";
    }

    public static String getWelcomeUrl() {
        return getBASE_URL() + "/welcome.php";
    }

    // آدرس API بررسی توکن
    public static String getAuthCheckUrl() {
        // This uses the same root as the page URLs, so it shares the origin that
        // MainActivity.isAppOrigin accepts.
        return getBASE_URL() + "/api/user-auth/token-auth";
    }
}
