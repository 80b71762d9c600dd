package com.briririo.app;

import java.net.URI;
import java.util.Locale;

/**
 * Navigation and back-button decisions for the panel WebView: which URLs stay in
 * the WebView, which go outside, the cold-start URL, and whether system Back may
 * go back within the WebView.
 */
public final class UrlPolicy {

    private UrlPolicy() {}

    /** Panel host suffix allowed for an in-WebView load. */
    private static final String SUFFIX = ".campus.example";
    private static final String APEX = "campus.example";
    private static final String APEX_WWW = "www.campus.example";

    /** Sign-in door, used as the cold-start URL when there is no panel root. */
    public static final String DOOR_URL = "https://campus.example/login";

    /** In-WebView navigation decision. */
    public enum Nav {
        /** Apex login or a panel host: keep it in the WebView. */
        ALLOW,
        /** Not a panel page (off-domain, unparseable or non-http(s)). */
        EXTERNAL,
        /** Apex page other than the login or homepage: do not load. */
        BLOCK_STAY,
        /** Apex homepage ({@code /} or {@code /index.html}): do not load. */
        BLOCK_CLOSE
    }

    /** System-back decision. */
    public enum Back {
        /** WebView may go back one step within the same zone. */
        GO_BACK,
        /** Leave the app. */
        EXIT
    }

    /**
     * The URL to cold-start at: the panel root of {@code startUrl}, or
     * {@link #DOOR_URL} when it has none.
     */
    public static String coldStartUrl(String startUrl) {
        // The root is always https, so an http page on a panel host cold-starts over https. /site
        // and /setup pages fall back to the door.
        String root = panelRootOf(startUrl);
        if (root != null) return root;
        return DOOR_URL;
    }

    /**
     * Navigation decision for {@code url} inside the WebView:
     * {@link Nav#ALLOW} for the apex login and any panel host,
     * {@link Nav#BLOCK_CLOSE} for the apex homepage, {@link Nav#BLOCK_STAY} for
     * other apex pages, otherwise {@link Nav#EXTERNAL} for off-domain /
     * unparseable / non-http(s) targets.
     */
    public static Nav decideNavigation(String url) {
        URI u = parse(url);
        if (u == null) return Nav.EXTERNAL;
        String scheme = lower(u.getScheme());
        if (!scheme.equals("http") && !scheme.equals("https")) return Nav.EXTERNAL;
        String host = lower(u.getHost());
        // An opaque URI or one without a parsable authority has a null host, which lower() turns
        // into "".
        if (host.isEmpty()) return Nav.EXTERNAL;
        String path = pathOf(u);
        if (isApex(host)) {
            // "/login/x" matches but "/loginx" does not.
            if (path.equals("/login") || path.startsWith("/login/")) return Nav.ALLOW;
            if (path.equals("/") || path.equals("/index.html")) return Nav.BLOCK_CLOSE;
            return Nav.BLOCK_STAY;
        }
        // The leading dot in SUFFIX keeps a host like "othercampus.example" from matching.
        return host.endsWith(SUFFIX) ? Nav.ALLOW : Nav.EXTERNAL;
    }

    /**
     * System-back decision when leaving {@code currUrl} for {@code prevUrl}.
     * Back exits at the door or apex, and whenever the previous page is in a
     * different zone or carries a handoff token; otherwise
     * {@link Back#GO_BACK}.
     */
    public static Back decideBack(String currUrl, String prevUrl) {
        if (currUrl == null) return Back.EXIT;
        String zone = zoneOf(currUrl);
        if (zone.equals("door") || zone.equals("apex")) return Back.EXIT;
        if (prevUrl == null) return Back.EXIT;
        // For example, moving from /teacher/x back to /student/y on the same host crosses zones
        // and exits instead.
        if (!zoneOf(prevUrl).equals(zone)) return Back.EXIT; // role-zone crossing
        // Going back here would reload a URL that carries a door or token parameter.
        if (hasHandoffToken(prevUrl)) return Back.EXIT;
        return Back.GO_BACK;
    }

    /**
     * Navigation zone of {@code url}: {@code "door"} for the apex login,
     * {@code "apex"} for other apex pages, the host plus {@code /teacher},
     * {@code /student} or {@code /} for panel hosts, otherwise {@code "ext"} or
     * {@code "ext:<host>"}.
     */
    public static String zoneOf(String url) {
        // Unlike decideNavigation, the scheme is not checked here.
        URI u = parse(url);
        if (u == null) return "ext";
        String host = lower(u.getHost());
        if (host.isEmpty()) return "ext";
        String path = pathOf(u);
        if (isApex(host)) {
            return (path.equals("/login") || path.startsWith("/login/")) ? "door" : "apex";
        }
        if (host.endsWith(SUFFIX)) {
            // This is a prefix match, so "/teachers" also lands in the /teacher zone.
            String prefix = path.startsWith("/teacher") ? "/teacher"
                    : path.startsWith("/student") ? "/student" : "/";
            return host + prefix;
        }
        return "ext:" + host;
    }

    /** True when {@code url} is the sign-in door ({@code /login}). */
    public static boolean isDoor(String url) {
        return zoneOf(url).equals("door");
    }

    /** True when {@code url} is the apex homepage. */
    public static boolean isHomepage(String url) {
        URI u = parse(url);
        if (u == null) return false;
        if (!isApex(lower(u.getHost()))) return false;
        String path = pathOf(u);
        return path.equals("/") || path.equals("/index.html");
    }

    private static boolean isApex(String host) {
        return host.equals(APEX) || host.equals(APEX_WWW);
    }

    /** True when the URL's fragment or query has a door/token parameter. */
    private static boolean hasHandoffToken(String url) {
        String previous = url;
        int fragment = previous.indexOf('#');
        if (fragment >= 0) {
            // The fragment is searched and cut off first, so a '?' inside it is not treated as the
            // query start. "/p?a=1#door=x" is true.
            if (paramsContainToken(previous.substring(fragment + 1))) return true;
            previous = previous.substring(0, fragment);
        }
        int query = previous.indexOf('?');
        return query >= 0 && paramsContainToken(previous.substring(query + 1));
    }

    private static boolean paramsContainToken(String parameters) {
        for (String parameter : parameters.split("&")) {
            int valueIndex = parameter.indexOf('=');
            String name = valueIndex >= 0 ? parameter.substring(0, valueIndex) : parameter;
            // Names are compared exactly and case-sensitively without percent-decoding. A bare
            // "token" with no '=' also counts.
            if (name.equals("door")
                    || name.equals("token")
                    || name.equals("door_token")
                    || name.equals("doorToken")) {
                return true;
            }
        }
        return false;
    }

    private static URI parse(String url) {
        if (url == null) return null;
        try {
            // Any parse failure gives null, which callers treat as external, "ext" or false.
            return new URI(url.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static String pathOf(URI u) {
        String p = u.getPath();
        return (p == null || p.isEmpty()) ? "/" : p;
    }

    private static String lower(String s) {
        // Locale.US keeps case mapping independent of the device locale, for example Turkish
        // dotless i.
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    /**
     * The panel root of {@code pageUrl}'s host, or {@code null} when the URL is
     * not on a panel host. The root is {@code https://<host>/teacher} or
     * {@code .../student} for those sections, else {@code https://<host>/}.
     * {@code /site} and {@code /setup} paths return {@code null}.
     */
    public static String panelRootOf(String pageUrl) {
        URI u = parse(pageUrl);
        if (u == null) return null;
        String scheme = lower(u.getScheme());
        if (!(scheme.equals("http") || scheme.equals("https"))) return null;
        String host = lower(u.getHost());
        if (!host.endsWith(SUFFIX)) return null; // any other host is untouched
        String path = pathOf(u);
        if (path.startsWith("/site") || path.startsWith("/setup")) return null;
        String prefix = path.startsWith("/teacher") ? "/teacher"
                : path.startsWith("/student") ? "/student" : "/";
        return "https://" + host + prefix;
    }

}
