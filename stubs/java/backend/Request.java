// Part of the backend stand-in (see BackendServer): the parameters and uploaded files of one
// request, read from the query, a url-encoded form or a multipart body as HttpUtil sends them.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads the query's parameters first and then the body's, so a body value replaces a query value
 * of the same name. Multipart file parts are kept as bytes, in body order under their field name,
 * and other parts as UTF-8 text. num gives the fallback for a missing or non-integer value.
 */
class Request {
    final Map<String, String> params = new HashMap<>();
    final Map<String, List<byte[]>> files = new HashMap<>();

    Request(HttpExchange ex) throws IOException {
        form(ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            multipart(out.toByteArray(), type.substring(type.indexOf("boundary=") + 9));
        } else {
            form(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private void form(String text) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private void multipart(byte[] body, String boundary) {
        // ISO-8859-1 maps bytes to chars one to one, so file bytes survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            int n = head.indexOf("name=\"") + 6;
            String name = head.substring(n, head.indexOf('"', n));
            byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=\"")) {
                files.computeIfAbsent(name, k -> new ArrayList<>()).add(data);
            } else {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    String get(String key) {
        return params.get(key);
    }

    int num(String key, int fallback) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
