/*
 * Decides from a URL string which pages the WebView may keep, which paths count as file downloads,
 * and which schemes may go to outside apps. Each check parses the string with java.net.URI and
 * returns false for any string it cannot parse.
 */
package com.galtaren.webview;

import java.net.URI;
import java.util.Locale;

public final class SitePolicy {

    public static final String HOME = "https://news.example/";

    public static boolean trusted(String raw) {
        try {
            URI u = new URI(raw);
            String host = u.getHost();
            return "https".equalsIgnoreCase(u.getScheme())
                && u.getRawUserInfo() == null
                && (u.getPort() == -1 || u.getPort() == 443)
                && ("news.example".equalsIgnoreCase(host)
                    || "www.news.example".equalsIgnoreCase(host));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean download(String raw) {
        try {
            URI u = new URI(raw);
            String path = u.getPath().toLowerCase(Locale.ROOT);
            return path.matches(".*\\.(apk|pdf|zip|docx?|xlsx?|pptx?)$");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean external(String raw) {
        try {
            URI u = new URI(raw);
            String scheme = u.getScheme();
            if (scheme == null) return false;
            scheme = scheme.toLowerCase(Locale.ROOT);
            return scheme.matches("https?|tel|mailto|sms|whatsapp");
        } catch (Exception e) {
            return false;
        }
    }

    private SitePolicy() {}
}
