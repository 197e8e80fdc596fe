/*
 * Stand-in support (not a google-http-client class): an HttpTransport that answers Drive v3 REST
 * requests in process from the local drive. GET drive/v3/about answers the storage quota (limit =
 * system property cloud.quota, usage = bytes stored under <cloud.dir>/googledrive) and the user,
 * trimmed to the required `fields` mask. A request needs a bearer token issued by the GoogleAuthUtil
 * stand-in (401 otherwise); any other call is 404.
 */
package com.google.api.client.extensions.android.http;

import com.google.android.gms.internal.LocalGoogle;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocalDriveTransport extends HttpTransport {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String ABOUT_PATH = "/drive/v3/about";

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new Request(method, url);
    }

    private static final class Request extends LowLevelHttpRequest {
        private final String method;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public void addHeader(String name, String value) {
            headers.put(name.toLowerCase(), value);
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            // The request body is read and thrown away, and only the method, URL and Authorization
            // header decide the answer, whereas a real transport sends the body to the server.
            if (getStreamingContent() != null) {
                getStreamingContent().writeTo(new ByteArrayOutputStream());
            }
            return answer(method, new GenericUrl(url), headers.get("authorization"));
        }
    }

    static Response answer(String method, GenericUrl url, String authorization) {
        if (!ABOUT_PATH.equals(url.getRawPath()) || !"GET".equals(method)) {
            return error(404, "notFound", "Not Found");
        }
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        if (LocalGoogle.accountOfToken(token) == null) {
            return error(401, "authError", "Invalid Credentials");
        }
        Object fields = url.getFirst("fields");
        if (fields == null || fields.toString().trim().isEmpty()) {
            return error(400, "required", "The 'fields' parameter is required for this method.");
        }
        try {
            return json(200, "OK", select(about(token), fields.toString()));
        } catch (IllegalArgumentException e) {
            return error(400, "invalidParameter", e.getMessage());
        }
    }

    /** The whole about resource; int64 values go as JSON strings, as Drive sends them. */
    private static Map<String, Object> about(String token) {
        long used = LocalGoogle.usedBytes();
        Map<String, Object> quota = new LinkedHashMap<String, Object>();
        quota.put("limit", String.valueOf(LocalGoogle.quotaBytes()));
        quota.put("usage", String.valueOf(used));
        quota.put("usageInDrive", String.valueOf(used));
        // Trash usage is fixed at "0" because the local drive keeps no trash; Drive reports the
        // bytes actually held in the user's trash.
        quota.put("usageInDriveTrash", "0");
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("kind", "drive#user");
        user.put("displayName", LocalGoogle.accountName());
        // Drive puts the user's email address here; this stub puts whatever account name the token
        // was issued under, not the cloud.account.email property.
        user.put("emailAddress", LocalGoogle.accountOfToken(token));
        user.put("me", Boolean.TRUE);
        Map<String, Object> about = new LinkedHashMap<String, Object>();
        about.put("kind", "drive#about");
        about.put("user", user);
        about.put("storageQuota", quota);
        return about;
    }

    /**
     * Applies a partial-response mask such as "storageQuota(limit,usage),user(displayName)",
     * "user/displayName" or "*" to a resource.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> select(Map<String, Object> resource, String mask) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (String part : splitTopLevel(mask)) {
            String selector = part.trim();
            if (selector.isEmpty()) {
                throw new IllegalArgumentException("Invalid field selection " + mask);
            }
            if (selector.equals("*")) {
                out.putAll(resource);
                continue;
            }
            String sub = null;
            int paren = selector.indexOf('(');
            int slash = selector.indexOf('/');
            String name;
            if (slash >= 0 && (paren < 0 || slash < paren)) {
                name = selector.substring(0, slash);
                sub = selector.substring(slash + 1);
            } else if (paren >= 0) {
                if (!selector.endsWith(")")) {
                    throw new IllegalArgumentException("Invalid field selection " + selector);
                }
                name = selector.substring(0, paren);
                sub = selector.substring(paren + 1, selector.length() - 1);
            } else {
                name = selector;
            }
            if (!resource.containsKey(name)) {
                throw new IllegalArgumentException("Invalid field selection " + name);
            }
            Object value = resource.get(name);
            if (sub == null) {
                out.put(name, value);
            } else if (value instanceof Map) {
                Map<String, Object> selected = select((Map<String, Object>) value, sub);
                Object earlier = out.get(name);
                if (earlier instanceof Map) {
                    Map<String, Object> merged = new LinkedHashMap<String, Object>((Map<String, Object>) earlier);
                    merged.putAll(selected);
                    selected = merged;
                }
                out.put(name, selected);
            } else {
                throw new IllegalArgumentException("Invalid field selection " + selector);
            }
        }
        return out;
    }

    private static List<String> splitTopLevel(String mask) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth < 0) {
                    throw new IllegalArgumentException("Invalid field selection " + mask);
                }
            } else if (c == ',' && depth == 0) {
                parts.add(mask.substring(start, i));
                start = i + 1;
            }
        }
        if (depth != 0) {
            throw new IllegalArgumentException("Invalid field selection " + mask);
        }
        parts.add(mask.substring(start));
        return parts;
    }

    private static Response error(int code, String reason, String message) {
        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        detail.put("domain", "global");
        detail.put("reason", reason);
        detail.put("message", message);
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("errors", Collections.singletonList(detail));
        error.put("code", code);
        error.put("message", message);
        return json(code, reason, Collections.<String, Object>singletonMap("error", error));
    }

    private static Response json(int code, String reason, Map<String, Object> body) {
        return new Response(code, reason, new Gson().toJson(body).getBytes(UTF_8));
    }

    static final class Response extends LowLevelHttpResponse {
        private final int code;
        private final String reason;
        private final byte[] body;

        Response(int code, String reason, byte[] body) {
            this.code = code;
            this.reason = reason;
            this.body = body;
        }

        @Override
        public InputStream getContent() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public String getContentEncoding() {
            return null;
        }

        @Override
        public long getContentLength() {
            return body.length;
        }

        @Override
        public String getContentType() {
            return "application/json; charset=UTF-8";
        }

        @Override
        public String getStatusLine() {
            return "HTTP/1.1 " + code + " " + reason;
        }

        @Override
        public int getStatusCode() {
            return code;
        }

        @Override
        public String getReasonPhrase() {
            return reason;
        }

        /**
         * Every response reports just one header, Content-Type, whatever index is asked; a real
         * HTTP response carries other headers too.
         */
        @Override
        public int getHeaderCount() {
            return 1;
        }

        @Override
        public String getHeaderName(int index) {
            return "Content-Type";
        }

        @Override
        public String getHeaderValue(int index) {
            return getContentType();
        }
    }
}
