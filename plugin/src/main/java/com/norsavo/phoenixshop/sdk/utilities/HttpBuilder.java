/*
 * Sends POST requests with HttpURLConnection and returns the response body as one string. post
 * opens the connection, sets the method, timeouts and User-Agent, and runs every registered step.
 * It then writes the body as UTF-8 and reads the reply. Steps live in a static list shared by all
 * calls, so a step registered once applies to every later request. form and add build URL-encoded
 * key=value bodies.
 */
package com.norsavo.phoenixshop.sdk.utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class HttpBuilder {

    /**
     * The copy-on-write list lets walk iterate while another thread registers. A step added during
     * an iteration is not seen by that request.
     */
    private static final List<Consumer<HttpURLConnection>> ITEMS =
            new CopyOnWriteArrayList<>();

    private HttpBuilder() {
    }

    /* registry */

    public static void register(Consumer<HttpURLConnection> step) {
        // There is no removal, and a step registered twice runs twice.
        ITEMS.add(step);
    }

    /* post */

    public static String post(
            String url,
            Supplier<String> body,
            int connectTimeout,
            int readTimeout) throws Exception {

        HttpURLConnection c = open(url);

        // Setup must come before write, because HttpURLConnection does not allow the method or
        // headers to change once the output stream has been opened.
        base(c, connectTimeout, readTimeout);
        // The supplier is called at send time, so a body built with form is rebuilt on each post.
        write(c, body.get());

        return read(c);
    }

    /* internals */

    private static HttpURLConnection open(String u) throws Exception {
        return (HttpURLConnection) new URL(u).openConnection();
    }

    private static void base(HttpURLConnection c, int ct, int rt) throws Exception {

        c.setRequestMethod("POST");
        c.setConnectTimeout(ct);
        c.setReadTimeout(rt);
        c.setDoOutput(true);

        c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");

        // Steps run after the default header is set, so a step can replace the User-Agent or add
        // headers. A step that throws aborts the post.
        walk(c);
    }

    private static void walk(HttpURLConnection c) {
        for (Consumer<HttpURLConnection> step : ITEMS) {
            step.accept(c);
        }
    }

    private static void write(HttpURLConnection c, String payload) throws Exception {
        try (OutputStream os = c.getOutputStream()) {
            os.write(payload.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(HttpURLConnection c) throws Exception {

        int code = c.getResponseCode();

        // Any code other than 200 throws, including 201 and 204, and the error body is not read.
        if (code != 200) {
            throw new RuntimeException("HttpResponseCode: " + code);
        }

        try (InputStreamReader is =
                     new InputStreamReader(
                             c.getInputStream(),
                             Charset.forName("UTF-8"))) {

            try (BufferedReader br =
                         new BufferedReader(is)) {

                StringBuilder sb = new StringBuilder();
                String l;

                // readLine drops line breaks, so a reply of "a\nb" comes back as "ab".
                while ((l = br.readLine()) != null) {
                    sb.append(l);
                }

                return sb.toString();
            }
        }
    }

    /* helpers */

    public static Supplier<String> form(Consumer<StringBuilder> c) {
        return () -> {
            StringBuilder sb = new StringBuilder();
            c.accept(sb);
            return sb.toString();
        };
    }

    /**
     * Adds '&' only when the builder already holds text. For example, add(sb,"name","a b") then
     * add(sb,"x","1&2") gives "name=a+b&x=1%262".
     */
    public static void add(StringBuilder sb, String k, String v) {

        if (sb.length() > 0)
            sb.append('&');

        sb.append(enc(k)).append('=').append(enc(v));
    }

    private static String enc(String s) {

        try {
            // A null key or value makes encode throw, and that surfaces as a RuntimeException.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
