/*
 * Stand-in for the cloud servers that the sync providers talk to, on 127.0.0.1: the OAuth2
 * sign-in endpoints of Microsoft and Google (a plain stand-in: authorize signs in at once) and the
 * storage calls of OneDrive (Microsoft Graph) and Google Drive, which keep what is uploaded as
 * files and folders on disk under the folder given at start. Not part of the app. On its own:
 *     java stubs/server/cloudstandin/CloudStandInServer.java <folder> [port]
 * and point the app at it with -Dotgcamera.cloud.url=http://127.0.0.1:<port>.
 */
package cloudstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStandInServer {
    private static final String GRAPH_ROOT = "/v1.0/me/drive/root";
    private static final String UPLOAD_SESSION = "/upload-session/";
    /**
     * Every session reports this same far-off expiration and none is ever dropped for age, unlike
     * OneDrive upload sessions, which expire.
     */
    private static final String EXPIRATION = "\"expirationDateTime\":\"2099-01-01T00:00:00Z\"";
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final String DRIVE_FILES = "/drive/v3/files";
    private static final String DRIVE_UPLOAD = "/upload/drive/v3/files";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern FOLDER_QUERY = Pattern.compile("name = " + QUOTED + " and " + QUOTED
            + " in parents and mimeType = '" + FOLDER_MIME_TYPE + "' and trashed = false");

    private final File mRoot;
    private final int mPort;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private final Set<String> mCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> mRefreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> mAccessTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, UploadSession> mSessions = new ConcurrentHashMap<>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean mDenyAccess;
    private volatile String mDropPathPart;

    private static class UploadSession {
        final File mTarget;
        final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

        UploadSession(File target) {
            mTarget = target;
        }
    }

    public CloudStandInServer(File root, int port) {
        mRoot = root;
        mPort = port;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args[0]);
        int port = (args.length > 1) ? Integer.parseInt(args[1]) : 18089;
        new CloudStandInServer(root, port).start();
        System.out.println("Cloud stand-in keeps uploads in " + root.getAbsolutePath() + ", serving http://127.0.0.1:" + port);
    }

    public synchronized void start() throws IOException {
        mRoot.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public synchronized void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** While set, every API call answers 403, as for an account that lost access. */
    public void denyAccess(boolean deny) {
        mDenyAccess = deny;
    }

    /** While set, requests whose path holds this text get their connection closed unanswered. */
    public void dropRequests(String pathPart) {
        mDropPathPart = pathPart;
    }

    /** "METHOD path" of each request served so far. */
    public List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        mRequests.add(exchange.getRequestMethod() + " " + path);
        String dropPathPart = mDropPathPart;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (dropPathPart != null && path.contains(dropPathPart)) {
                return;
            } else if (path.endsWith("/authorize") || path.endsWith("/auth")) {
                authorize(exchange);
            } else if (path.endsWith("/token")) {
                token(exchange);
            } else if (path.startsWith(UPLOAD_SESSION)) {
                uploadSession(exchange, path.substring(UPLOAD_SESSION.length()));
            } else if (authorization == null || !mAccessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                reply(exchange, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}");
            } else if (mDenyAccess) {
                reply(exchange, 403, "{\"error\":{\"code\":\"accessDenied\"}}");
            } else if (path.startsWith(GRAPH_ROOT)) {
                graph(exchange, path.substring(GRAPH_ROOT.length()));
            } else if (path.equals(DRIVE_FILES) || path.equals(DRIVE_UPLOAD)) {
                drive(exchange, path.equals(DRIVE_UPLOAD));
            } else {
                reply(exchange, 404, "{\"error\":{\"code\":\"itemNotFound\"}}");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\":{\"code\":\"invalidRequest\"}}");
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        String redirectUri = params(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
        if (redirectUri == null) {
            reply(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        // A code is issued at once, with no login or consent page; client_id, scope and state are
        // not read, and state is not sent back on the redirect as the real endpoints do.
        String code = UUID.randomUUID().toString();
        mCodes.add(code);
        exchange.getResponseHeaders().add("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = String.valueOf(form.get("grant_type"));
        String refreshToken = form.get("refresh_token");
        if (grantType.equals("authorization_code") && mCodes.remove(String.valueOf(form.get("code")))) {
            refreshToken = UUID.randomUUID().toString();
            mRefreshTokens.add(refreshToken);
        } else if (!grantType.equals("refresh_token") || !mRefreshTokens.contains(refreshToken)) {
            reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        mAccessTokens.add(accessToken);
        // expires_in is always 3600 here, and a refresh answer repeats the refresh token it was
        // given, whereas Microsoft's token endpoint returns a new one and Google's usually returns
        // none.
        reply(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + accessToken
                + "\",\"refresh_token\":\"" + refreshToken + "\"}");
    }

    /**
     * Graph paths below the drive root: "/children", or ":{path}:/{operation}".
     */
    private void graph(HttpExchange exchange, String rest) throws IOException {
        String item = "";
        String operation = rest.replaceFirst("^/", "");
        if (rest.startsWith(":")) {
            int end = rest.lastIndexOf(":/");
            item = rest.substring(1, end);
            operation = rest.substring(end + 2);
            if (item.isEmpty()) {
                throw new IllegalArgumentException("empty item path");
            }
        }
        File target = file(item);
        String method = exchange.getRequestMethod();
        if (method.equals("PUT") && operation.equals("content")) {
            if (!target.getParentFile().isDirectory()) {
                reply(exchange, 404, "{\"error\":{\"code\":\"itemNotFound\"}}");
                return;
            }
            Files.write(target.toPath(), exchange.getRequestBody().readAllBytes());
            reply(exchange, 201, fileItem(target));
        } else if (method.equals("POST") && operation.equals("children")) {
            File folder = new File(target, jsonString(body(exchange), "name"));
            if (!target.isDirectory()) {
                reply(exchange, 404, "{\"error\":{\"code\":\"itemNotFound\"}}");
            } else if (!folder.mkdir()) {
                reply(exchange, 409, "{\"error\":{\"code\":\"nameAlreadyExists\"}}");
            } else {
                reply(exchange, 201, "{\"name\":\"" + escape(folder.getName()) + "\",\"folder\":{\"childCount\":0}}");
            }
        } else if (method.equals("POST") && operation.equals("createUploadSession")) {
            if (!target.getParentFile().isDirectory()) {
                reply(exchange, 404, "{\"error\":{\"code\":\"itemNotFound\"}}");
                return;
            }
            String id = UUID.randomUUID().toString();
            mSessions.put(id, new UploadSession(target));
            String host = exchange.getRequestHeaders().getFirst("Host");
            reply(exchange, 200, "{\"uploadUrl\":\"http://" + host + UPLOAD_SESSION + id + "\"," + EXPIRATION + "}");
        } else {
            reply(exchange, 400, "{\"error\":{\"code\":\"invalidRequest\"}}");
        }
    }

    private void uploadSession(HttpExchange exchange, String id) throws IOException {
        UploadSession session = mSessions.get(id);
        if (session == null) {
            reply(exchange, 404, "{\"error\":{\"code\":\"itemNotFound\"}}");
            return;
        }
        synchronized (session) {
            if (exchange.getRequestMethod().equals("PUT")) {
                Matcher range = CONTENT_RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
                // Only the start of Content-Range is checked; the range end is not compared with
                // the body length, and portions need not be multiples of 320 KiB as OneDrive
                // upload sessions require.
                if (!range.matches() || Long.parseLong(range.group(1)) != session.mReceived.size()) {
                    reply(exchange, 416, "{\"error\":{\"code\":\"invalidRange\"}}");
                    return;
                }
                session.mReceived.write(exchange.getRequestBody().readAllBytes());
                if (session.mReceived.size() >= Long.parseLong(range.group(3))) {
                    mSessions.remove(id);
                    Files.write(session.mTarget.toPath(), session.mReceived.toByteArray());
                    reply(exchange, 201, fileItem(session.mTarget));
                    return;
                }
            }
            reply(exchange, exchange.getRequestMethod().equals("PUT") ? 202 : 200,
                    "{" + EXPIRATION + ",\"nextExpectedRanges\":[\"" + session.mReceived.size() + "-\"]}");
        }
    }

    /**
     * Drive keeps ids of letters, digits, '-' and '_': here a file's id is its path below the folder
     * given at start in URL-safe Base64, "root" for that folder. Folders are listed by the query the
     * app sends, created with name, mimeType and parents, and files uploaded as multipart/related
     * metadata and content.
     */
    private void drive(HttpExchange exchange, boolean upload) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && !upload) {
            // Only this one exact query form is understood and any other answers 400, whereas the
            // Drive API accepts any query in its search syntax.
            Matcher query = FOLDER_QUERY.matcher(String.valueOf(params(exchange.getRequestURI().getRawQuery()).get("q")));
            if (!query.matches()) {
                reply(exchange, 400, "{\"error\":{\"message\":\"Invalid query\"}}");
                return;
            }
            File parent = driveFile(query.group(2));
            if (parent == null) {
                reply(exchange, 404, "{\"error\":{\"message\":\"File not found\"}}");
                return;
            }
            File folder = new File(parent, unquote(query.group(1)));
            reply(exchange, 200, "{\"files\":[" + (folder.isDirectory() ? driveItem(folder) : "") + "]}");
            return;
        }
        byte[] metadata = exchange.getRequestBody().readAllBytes();
        byte[] content = null;
        if (upload) {
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            List<byte[]> parts = multipartParts(metadata, contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            metadata = parts.get(0);
            content = parts.get(1);
        }
        String json = new String(metadata, StandardCharsets.UTF_8);
        Matcher parents = Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        File parent = driveFile(parents.find() ? parents.group(1) : "root");
        if (!method.equals("POST") || (!upload && !FOLDER_MIME_TYPE.equals(jsonString(json, "mimeType")))) {
            reply(exchange, 400, "{\"error\":{\"message\":\"Invalid request\"}}");
        } else if (parent == null) {
            reply(exchange, 404, "{\"error\":{\"message\":\"File not found\"}}");
        } else {
            // An existing name is reused, leaving the folder as it is or overwriting the file,
            // whereas Drive allows several items with one name in a folder and would add another.
            File created = file(mRoot.toPath().relativize(parent.toPath()) + "/" + jsonString(json, "name"));
            if (upload) {
                Files.write(created.toPath(), content);
            } else {
                created.mkdir();
            }
            reply(exchange, 200, driveItem(created));
        }
    }

    /** The folder that a Drive id names, or null when there is none. */
    private File driveFile(String id) {
        File folder = id.equals("root") ? mRoot : file(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        return folder.isDirectory() ? folder : null;
    }

    private String driveItem(File file) {
        String path = mRoot.toPath().relativize(file.toPath()).toString();
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
        return "{\"id\":\"" + id + "\",\"name\":\"" + escape(file.getName()) + "\",\"mimeType\":\""
                + (file.isDirectory() ? FOLDER_MIME_TYPE : "application/octet-stream") + "\"}";
    }

    /** The text without the backslashes that escape its characters. */
    private static String unquote(String text) {
        return text.replaceAll("\\\\(.)", "$1");
    }

    /** The contents of the parts of a multipart body, without their headers. */
    private static List<byte[]> multipartParts(byte[] body, String boundary) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(data, delimiter, 0);
        while (start >= 0 && data[start + delimiter.length] != '-') {
            int contentStart = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start + delimiter.length) + 4;
            int next = indexOf(data, delimiter, contentStart);
            parts.add(Arrays.copyOfRange(data, contentStart, next));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    /** The file or folder under the root; ".." is refused. */
    private File file(String path) {
        if (path.contains("..")) {
            throw new IllegalArgumentException(path);
        }
        return new File(mRoot, path);
    }

    private static String fileItem(File file) {
        return "{\"name\":\"" + escape(file.getName()) + "\",\"size\":" + file.length() + ",\"file\":{}}";
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The string value of a top-level key of a JSON object, or null. */
    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? unquote(matcher.group(1)) : null;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
