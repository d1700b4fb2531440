/*
 * Talks to the Galladex server for the Android app. It handles a PKCE-style mobile login, token
 * exchange, refresh and revocation, then authorized library, folder, playback, rating and artwork
 * requests. Login runs newLogin and authorize, then on the redirect isCallback, matchesLogin and
 * exchange, using one login object throughout. account then returns the user object whose
 * authorizationRevision goes with the access token on most later calls. Nearly all requests go
 * through requestBytes over HttpURLConnection, PATCH goes through an OkHttp client, and every
 * response body is read by readBytes under a per-call size cap.
 */
package app.galladex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static HTTP calls against GALLADEX_ORIGIN. Redirects are never followed, any non-2xx status
 * becomes ApiFailure, and 204 yields an empty body.
 */
final class GalladexApi {
    /**
     * Ten minutes, or 600,000 ms. newLogin adds it to the current time as expires_at, and
     * matchesLogin rejects callbacks after that.
     */
    private static final long LOGIN_TIMEOUT = 10 * 60 * 1000L;
    /**
     * URL-safe alphabet without padding or line breaks, so the values fit in query parameters. 32
     * random bytes encode to 43 characters.
     */
    private static final int BASE64_FLAGS =
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * isCallback compares the redirect against this value with its query stripped.
     */
    private static final String CALLBACK = "app.galladex.android:/oauth2redirect";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Used only by playback for PATCH, because HttpURLConnection does not accept PATCH as a
     * request method. Redirects are disabled here as in requestBytes.
     */
    private static final OkHttpClient JSON_PATCH = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build();

    /**
     * Carries the HTTP status of a server rejection. Callers can tell it apart from a plain
     * transport IOException, and playlistRequest relies on that when deciding whether to retry.
     */
    static final class ApiFailure extends IOException {
        final int status;

        ApiFailure(int status) {
            super("Galladex returned HTTP " + status);
            this.status = status;
        }
    }

    /**
     * Three independent 32-byte random values plus an absolute expiry in milliseconds. The same
     * object must reach authorize, matchesLogin and exchange: the verifier is only hashed here and
     * sent in clear later, and the state must match the callback.
     */
    static JSONObject newLogin() throws Exception {
        return new JSONObject()
            .put("state", randomValue())
            .put("nonce", randomValue())
            .put("verifier", randomValue())
            .put("expires_at", System.currentTimeMillis() + LOGIN_TIMEOUT);
    }

    /**
     * The code_challenge is the unpadded base64url SHA-256 of the verifier's ASCII bytes. The
     * verifier itself stays local until exchange.
     */
    static Uri authorize(JSONObject login) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(login.getString("verifier").getBytes(StandardCharsets.US_ASCII));
        return Uri.parse(BuildConfig.GALLADEX_ORIGIN + "/api/auth/mobile/authorize")
            .buildUpon()
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("state", login.getString("state"))
            .appendQueryParameter("nonce", login.getString("nonce"))
            .appendQueryParameter("code_challenge",
                Base64.encodeToString(digest, BASE64_FLAGS))
            .build();
    }

    /**
     * Null, non-hierarchical and fragment-bearing URIs fail. After clearing the query, the URI
     * must equal CALLBACK exactly. For example,
     * "app.galladex.android:/oauth2redirect?code=a&state=b" passes, while adding "#x" or changing
     * the path fails.
     */
    static boolean isCallback(Uri callback) {
        return callback != null
            && callback.isHierarchical()
            && callback.getFragment() == null
            && Uri.parse(CALLBACK).equals(callback.buildUpon().clearQuery().build());
    }

    /**
     * callback must be non-null because it is read before any check, so isCallback should run
     * first. A null login, an expired login, or zero or several state parameters all give false.
     * MessageDigest.isEqual compares the state bytes without stopping at the first difference.
     */
    static boolean matchesLogin(Uri callback, JSONObject login) throws Exception {
        List<String> values = callback.getQueryParameters("state");
        return login != null
            && login.getLong("expires_at") > System.currentTimeMillis()
            && values.size() == 1
            && MessageDigest.isEqual(values.get(0).getBytes(StandardCharsets.UTF_8),
                login.getString("state").getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject exchange(Uri callback, JSONObject login) throws Exception {
        List<String> codes = callback.getQueryParameters("code");
        // A missing or repeated code, or any error parameter, is reported as ApiFailure(401)
        // without contacting the server.
        if (codes.size() != 1 || callback.getQueryParameter("error") != null) {
            throw new ApiFailure(401);
        }
        JSONObject body = new JSONObject()
            .put("grant_type", "authorization_code")
            .put("platform", "android")
            .put("code", codes.get(0))
            .put("code_verifier", login.getString("verifier"))
            .put("nonce", login.getString("nonce"));
        // The token endpoint is called without a bearer. The reply passes through saveableTokens,
        // so a malformed response throws instead of being stored.
        return saveableTokens(call("/auth/mobile/token", body, null));
    }

    /**
     * Posts the stored refresh token. The result is a completely new token object with a fresh
     * expires_at, not a merge into the old one.
     */
    static JSONObject refresh(JSONObject tokens) throws Exception {
        JSONObject body = new JSONObject()
            .put("grant_type", "refresh_token")
            .put("refresh_token", tokens.getString("refresh_token"));
        return saveableTokens(call("/auth/mobile/token", body, null));
    }

    static JSONObject account(JSONObject tokens) throws Exception {
        JSONObject session = call("/auth/me", null, tokens.getString("access_token"));
        // A 2xx reply with authenticated false is still treated as 401. The returned user object
        // is what the other calls take as account and read authorizationRevision from.
        if (!session.optBoolean("authenticated")) {
            throw new ApiFailure(401);
        }
        return session.getJSONObject("user");
    }

    /**
     * Sends only the refresh token, with no bearer or revision header. The response is parsed but
     * ignored.
     */
    static void revoke(JSONObject tokens) throws Exception {
        call("/auth/mobile/revoke",
            new JSONObject().put("refresh_token", tokens.getString("refresh_token")),
            null);
    }

    static JSONObject library(JSONObject tokens, JSONObject account,
                              LibraryScreen.Section section,
                              LibrarySearch.Criteria search, int page)
        throws Exception {
        // The page size is fixed at 50. For the tracks section a query looks like
        // "?page=2&pageSize=50&searchField=title&sort=title&direction=asc". q is added only for
        // non-empty text, and filters only as serialized JSON when some are set.
        Uri.Builder url = Uri.parse(BuildConfig.GALLADEX_ORIGIN + "/api/library/"
            + section.path).buildUpon()
            .appendQueryParameter("page", Integer.toString(page))
            .appendQueryParameter("pageSize", "50");
        if (section == LibraryScreen.Section.TRACKS) {
            url.appendQueryParameter("searchField", "title")
                .appendQueryParameter("sort", "title")
                .appendQueryParameter("direction", "asc");
        }
        if (!search.text.isEmpty()) {
            url.appendQueryParameter("q", search.text);
        }
        if (!search.filters.isEmpty()) {
            url.appendQueryParameter("filters", search.json().toString());
        }
        return authorizedGet(url.build(), tokens, account);
    }

    static JSONObject librarySuggestions(JSONObject tokens, JSONObject account,
                                         String field, String query,
                                         boolean exact,
                                         LibrarySearch.Criteria filters)
        throws Exception {
        // exact is sent as the literal "true" or "false". Filters are added only when present.
        Uri.Builder url = Uri.parse(BuildConfig.GALLADEX_ORIGIN
            + "/api/library/filter-suggestions").buildUpon()
            .appendQueryParameter("field", field)
            .appendQueryParameter("q", query)
            .appendQueryParameter("exact", String.valueOf(exact));
        if (!filters.filters.isEmpty()) {
            url.appendQueryParameter("filters", filters.json().toString());
        }
        return authorizedGet(url.build(), tokens, account);
    }

    static JSONObject folder(JSONObject tokens, JSONObject account, String rootId,
                             String folderPath, String kind, String cursor)
        throws Exception {
        Uri.Builder url = Uri.parse(BuildConfig.GALLADEX_ORIGIN
            + "/api/folder-flow/roots").buildUpon();
        // A null rootId lists the roots with statistics turned off. Otherwise it lists up to 50
        // entries of one folder path and kind, and a non-null cursor is sent as after to get the
        // next page.
        if (rootId == null) {
            url.appendQueryParameter("statistics", "false");
        } else {
            url.appendPath(rootId).appendPath("entries")
                .appendQueryParameter("path", folderPath)
                .appendQueryParameter("kind", kind)
                .appendQueryParameter("limit", "50");
            if (cursor != null) {
                url.appendQueryParameter("after", cursor);
            }
        }
        return authorizedGet(url.build(), tokens, account);
    }

    static JSONObject folderTrackLocation(JSONObject tokens, JSONObject account,
                                          String trackId, String rootId,
                                          String filePath) throws Exception {
        // The trackId is added as an encoded path segment, and empty rootId or filePath values are
        // omitted from the query.
        Uri.Builder url = Uri.parse(BuildConfig.GALLADEX_ORIGIN
            + "/api/folder-flow/track-location").buildUpon()
            .appendPath(trackId);
        if (!rootId.isEmpty()) {
            url.appendQueryParameter("rootId", rootId);
        }
        if (!filePath.isEmpty()) {
            url.appendQueryParameter("filePath", filePath);
        }
        return authorizedGet(url.build(), tokens, account);
    }

    /**
     * A null body makes this a GET with both auth headers and a 512 KiB cap. An empty reply such
     * as a 204 parses as "{}" through request.
     */
    private static JSONObject authorizedGet(Uri uri, JSONObject tokens,
                                            JSONObject account) throws Exception {
        return new JSONObject(request(new URL(uri.toString()), null,
            tokens.getString("access_token"),
            account.getString("authorizationRevision"), "application/json",
            512 * 1024));
    }

    /**
     * The URL carries no credentials; the player must send the header from localStreamHeaders.
     */
    static Uri localStream(String trackId) {
        return Uri.parse(BuildConfig.GALLADEX_ORIGIN + "/api/library/tracks")
            .buildUpon().appendPath(trackId).appendPath("stream").build();
    }

    static Uri audibleStream(String runId) {
        // The runId must match the lowercase UUID pattern before it becomes a path segment;
        // anything else throws IllegalArgumentException.
        if (!runId.matches(AudibleBook.UUID_PATTERN)) {
            throw new IllegalArgumentException("Ungültige Audible-Wiedergabe-ID");
        }
        return Uri.parse(BuildConfig.GALLADEX_ORIGIN + "/api/audible/playback")
            .buildUpon().appendPath(runId).appendPath("stream").build();
    }

    /**
     * Returns a mutable map holding only the Authorization header. Unlike authorizedGet, it has no
     * revision header.
     */
    static Map<String, String> localStreamHeaders(JSONObject tokens) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + tokens.getString("access_token"));
        return headers;
    }

    static JSONObject localPlaybackOptions(JSONObject tokens, JSONObject account,
                                           String trackId, String runId)
        throws Exception {
        Uri target = Uri.parse(BuildConfig.GALLADEX_ORIGIN + "/api/library/tracks")
            .buildUpon().appendPath(trackId).appendPath("playback-options")
            .appendQueryParameter("androidRunId", runId).build();
        return authorizedGet(target, tokens, account);
    }

    static void renewLocalPlayback(JSONObject tokens, JSONObject account,
                                   String trackId, String runId,
                                   String mediaUri) throws Exception {
        // The non-null body makes this a POST. The trackId is escaped with Uri.encode because the
        // URL is concatenated rather than built. The reply is discarded, but a reply over 4096
        // bytes still throws from readBytes.
        requestBytes(new URL(BuildConfig.GALLADEX_ORIGIN
                + "/api/library/tracks/" + Uri.encode(trackId)
                + "/playback-options/renew"),
            new JSONObject().put("androidRunId", runId)
                .put("mediaUri", mediaUri),
            tokens.getString("access_token"),
            account.getString("authorizationRevision"),
            "application/json", 4096);
    }

    static void reportLocalListening(JSONObject tokens, JSONObject account,
                                     JSONObject attempt) throws Exception {
        // Posts the caller's attempt object as is. The reply is discarded but capped at 4096
        // bytes.
        requestBytes(new URL(BuildConfig.GALLADEX_ORIGIN
                + "/api/listening-history/android-local"), attempt,
            tokens.getString("access_token"),
            account.getString("authorizationRevision"), "application/json", 4096);
    }

    static void reportCavaLiveStart(JSONObject tokens, JSONObject account,
                                    JSONObject attempt) throws Exception {
        // Same pattern as reportLocalListening, sent to the playback-window start route.
        requestBytes(new URL(BuildConfig.GALLADEX_ORIGIN
                + "/api/playback/session/window/android-start"), attempt,
            tokens.getString("access_token"),
            account.getString("authorizationRevision"), "application/json", 4096);
    }

    static JSONObject playlists(JSONObject tokens, JSONObject account,
                                String route) throws Exception {
        // The route is appended after /api. The reply must be a top-level JSON array, which is
        // wrapped as {"items": [...]} so callers get an object.
        URL url = new URL(BuildConfig.GALLADEX_ORIGIN + "/api" + route);
        String body = request(url, null, tokens.getString("access_token"),
            account.getString("authorizationRevision"), "application/json",
            512 * 1024);
        return new JSONObject().put("items", new JSONArray(body));
    }

    // Retries once after a transport error when the request carries an operation id.
    static JSONObject playlistRequest(
        JSONObject tokens,
        JSONObject account,
        String route,
        String method,
        JSONObject request
    ) throws Exception {
        try {
            return playback(tokens, account, route, method, request);
        } catch (IOException error) {
            // ApiFailure means the server answered, so it is rethrown. Only requests carrying an
            // operationId are repeated. An error from the second attempt propagates.
            if (error instanceof ApiFailure || request == null
                    || !request.has("operationId")) {
                throw error;
            }
            return playback(tokens, account, route, method, request);
        }
    }

    static JSONObject saveTrackRating(
        JSONObject tokens,
        JSONObject account,
        String trackId,
        String field,
        Object rating
    ) throws Exception {
        // The body is {field: rating}, sent with PUT through the explicit-method overload. The
        // reply is capped at 64 KiB and parsed as an object.
        URL url = new URL(BuildConfig.GALLADEX_ORIGIN
            + "/api/library/tracks/" + Uri.encode(trackId) + "/rating");
        byte[] body = requestBytes(url, "PUT",
            new JSONObject().put(field, rating),
            tokens.getString("access_token"),
            account.getString("authorizationRevision"), "application/json",
            64 * 1024);
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    static JSONObject libraryTrack(JSONObject tokens, JSONObject account,
                                   String trackId) throws Exception {
        // The trackId is an encoded path segment and the result is a plain authorized GET.
        Uri url = Uri.parse(BuildConfig.GALLADEX_ORIGIN + "/api/library/tracks")
            .buildUpon().appendPath(trackId).build();
        return authorizedGet(url, tokens, account);
    }

    static JSONObject resolveVoice(JSONObject tokens, JSONObject account,
                                   List<String> alternatives,
                                   JSONObject selectedArtist,
                                   boolean searchArtistWords)
        throws Exception {
        // selectedArtist and searchArtistWords are added only when given, so the server sees
        // absent keys rather than null or false.
        JSONObject body = new JSONObject()
            .put("alternatives", new JSONArray(alternatives));
        if (selectedArtist != null) {
            body.put("selectedArtist", selectedArtist);
        }
        if (searchArtistWords) {
            body.put("searchArtistWords", true);
        }
        return playback(tokens, account, "/music-control/resolve", "POST", body);
    }

    static JSONObject playback(JSONObject tokens, JSONObject account,
                               String route, String method,
                               JSONObject request) throws Exception {
        // The generic JSON route under /api. PATCH takes the OkHttp path, and every other method
        // goes through requestBytes with the method passed as given, so a null request makes a
        // bodyless call.
        String bearer = tokens.getString("access_token");
        String revision = account.getString("authorizationRevision");
        URL url = new URL(BuildConfig.GALLADEX_ORIGIN + "/api" + route);
        if ("PATCH".equals(method)) {
            // PATCH carries the same three headers that requestBytes would set. request must be
            // non-null here because its text becomes the body.
            Request patch = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + bearer)
                .header("X-Galladex-Authorization", revision)
                .patch(RequestBody.create(request.toString(),
                    MediaType.get("application/json")))
                .build();
            try (Response response = JSON_PATCH.newCall(patch).execute()) {
                // isSuccessful covers 200 to 299; other codes become ApiFailure like in
                // requestBytes.
                if (!response.isSuccessful()) {
                    throw new ApiFailure(response.code());
                }
                byte[] body = readBytes(response.body().byteStream(),
                    512 * 1024);
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            }
        }
        // The sequence route may return larger payloads: 2 MiB (2,097,152 bytes) there, versus 512
        // KiB (524,288 bytes) elsewhere.
        int limit = "/playback/session/window/sequence".equals(route)
            ? 2 * 1024 * 1024 : 512 * 1024;
        String body = new String(requestBytes(url, method, request, bearer,
            revision, "application/json", limit), StandardCharsets.UTF_8);
        // The audible-storage route can answer with a literal JSON null, possibly surrounded by
        // whitespace. That maps to an empty object so callers always get a JSONObject.
        if ("/library/audible-storage".equals(route)
            && "null".equals(body.trim())) {
            return new JSONObject();
        }
        return new JSONObject(body);
    }

    /**
     * Keeps the original encoded bytes next to the downscaled Bitmap, with the detected MIME type
     * and a matching file extension.
     */
    static final class Artwork {
        final byte[] bytes;
        final Bitmap image;
        final String mime;
        final String extension;

        Artwork(byte[] bytes, Bitmap image, String mime, String extension) {
            this.bytes = bytes;
            this.image = image;
            this.mime = mime;
            this.extension = extension;
        }
    }

    static Artwork coverDetail(String artworkPath,
                               String token) throws Exception {
        // Only a media-asset thumbnail path with a 36-character hex-or-dash id and an optional
        // context parameter is accepted. Anything else returns null without a request. The context
        // value cannot contain "/thumbnail", so replace changes only the path segment. Only the
        // bearer is sent, and the reply is capped at 20 MiB.
        if (!artworkPath.matches(
            "/media-assets/[0-9a-fA-F-]{36}/thumbnail(?:\\?context=[0-9a-fA-F-]{36})?")) {
            return null;
        }
        byte[] bytes = requestBytes(new URL(BuildConfig.GALLADEX_ORIGIN
            + artworkPath.replace("/thumbnail", "/detail")), null, token, null,
            "image/*", 20 * 1024 * 1024);
        return decodeCover(bytes);
    }

    /**
     * The first pass reads only dimensions and MIME type. Only JPEG, PNG and WebP are accepted,
     * otherwise null. The second pass decodes with a power-of-two sample size.
     */
    static Artwork decodeCover(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outMimeType == null) {
            return null;
        }
        String extension;
        switch (bounds.outMimeType) {
            case "image/jpeg":
                extension = "jpg";
                break;
            case "image/png":
                extension = "png";
                break;
            case "image/webp":
                extension = "webp";
                break;
            default:
                return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side divided by it is at most 1200. For
        // example, 5000x3000 goes 1 (5000), 2 (2500), 4 (1250), then 8 (625), so it decodes at 8.
        while (Math.max(bounds.outWidth, bounds.outHeight)
                / options.inSampleSize > 1200) {
            options.inSampleSize *= 2;
        }
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return image == null ? null : new Artwork(bytes, image,
            bounds.outMimeType, extension);
    }

    static Bitmap thumbnail(String artworkPath,
                            String token) throws Exception {
        // Uses the same path check as coverDetail, with a 2 MiB cap. There is no MIME check, and
        // the limit is 256. For example, a 1000-pixel side goes 1000, 500, 250, giving sample size
        // 4. An undecodable image returns null.
        if (!artworkPath.matches(
            "/media-assets/[0-9a-fA-F-]{36}/thumbnail(?:\\?context=[0-9a-fA-F-]{36})?")) {
            return null;
        }
        byte[] bytes = requestBytes(new URL(BuildConfig.GALLADEX_ORIGIN
            + artworkPath), null, token, null, "image/*", 2 * 1024 * 1024);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight)
                / options.inSampleSize > 256) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Missing fields throw JSONException. The type must be Bearer, the access and refresh tokens
     * must be "m1_" and "r1_" followed by 43 base64url characters, and expires_in must be 1 to 900
     * seconds. Only the two tokens and an absolute expires_at are kept. For example, expires_in
     * 900 gives now + 900,000 ms.
     */
    private static JSONObject saveableTokens(JSONObject tokens) throws Exception {
        String access = tokens.getString("access_token");
        String refresh = tokens.getString("refresh_token");
        long ttl = tokens.getLong("expires_in");
        if (!"Bearer".equals(tokens.getString("token_type"))
                || !access.matches("m1_[A-Za-z0-9_-]{43}")
                || !refresh.matches("r1_[A-Za-z0-9_-]{43}")
                || ttl <= 0 || ttl > 900) {
            throw new IOException("Invalid token response");
        }
        return new JSONObject()
            .put("access_token", access)
            .put("refresh_token", refresh)
            .put("expires_at", System.currentTimeMillis() + ttl * 1000);
    }

    private static JSONObject call(String route, JSONObject body,
                                   String bearer) throws Exception {
        // Used for the auth endpoints: no revision header and a 64 KiB cap. A null body means GET
        // and any body means POST.
        return new JSONObject(request(new URL(BuildConfig.GALLADEX_ORIGIN + "/api"
            + route), body, bearer, null, "application/json", 64 * 1024));
    }

    private static String request(URL url, JSONObject body, String bearer,
                                  String accountReference, String accept,
                                  int maxBytes) throws Exception {
        byte[] bytes = requestBytes(url, body, bearer, accountReference,
            accept, maxBytes);
        // A 204 or an empty 2xx body becomes "{}" so that callers parsing a JSONObject do not fail
        // on empty text.
        return bytes.length == 0 ? "{}" : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] requestBytes(URL url, JSONObject body,
                                       String bearer, String accountReference,
                                       String accept,
                                       int maxBytes) throws Exception {
        return requestBytes(url, body == null ? "GET" : "POST", body, bearer,
            accountReference, accept, maxBytes);
    }

    private static byte[] requestBytes(URL url, String method,
                                       JSONObject body, String bearer,
                                       String accountReference,
                                       String accept,
                                       int maxBytes) throws Exception {
        // A fresh connection per call. The finally block disconnects it even when ApiFailure or a
        // read error is thrown.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            // Ten seconds to connect and fifteen seconds between reads.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", accept);
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (accountReference != null) {
                connection.setRequestProperty("X-Galladex-Authorization",
                    accountReference);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request. A non-2xx status throws before any body is read,
            // so error bodies are never consumed.
            int status = connection.getResponseCode();
            if (status == 204) {
                return new byte[0];
            }
            if (status < 200 || status >= 300) {
                throw new ApiFailure(status);
            }
            try (InputStream input = connection.getInputStream()) {
                return readBytes(input, maxBytes);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Checks the size before each write, so a body of exactly maxBytes passes. With maxBytes 4096,
     * any further non-empty chunk after 4096 bytes throws "Response too large".
     */
    private static byte[] readBytes(InputStream input,
                                    int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > maxBytes) {
                throw new IOException("Response too large");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * 32 bytes from the shared SecureRandom give a 43-character unpadded base64url string.
     */
    private static String randomValue() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, BASE64_FLAGS);
    }
}
