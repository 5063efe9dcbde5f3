/*
 * Uploads local files to a remote drive over its HTTP API, using the parent's token and
 * blocking-request helpers on the request thread. uploadFile sends files below the threshold in
 * one PUT and larger ones through an upload session in fragments. It creates missing parent
 * folders when the server answers 404, and maps the final status or exception to a CloudSyncError
 * for the callback. The session URL is written into the caller's uploadInfo, so a later call with
 * the same object first asks the session where to resume. It starts a fresh upload when the
 * session query fails or the resumed upload returns a non-2xx code below 500.
 */
package io.qualetor.otgcamera.cloudsync;

import android.content.Context;

import io.qualetor.otgcamera.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONException;
import org.json.JSONObject;

/*
Implementation of OneDrive cloud provider.
 */

class OneDriveProvider extends OAuth2Provider {

    private static final String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
    private static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    /**
     * Both base addresses pass through serverUrl; the constructor appends the endpoints to form
     * the authorization and token URLs.
     */
    private static final String AUTHORITY_URL = CloudSync.serverUrl("https://login.microsoftonline.com/common/oauth2/v2.0");
    private static final String AUTHORIZATION_ENDPOINT = "/authorize";
    private static final String TOKEN_ENDPOINT = "/token";
    private static final String SCOPE = "files.readwrite offline_access";

    private static final String BASE_URL = CloudSync.serverUrl("https://graph.microsoft.com/v1.0/me/drive/root");

    /**
     * 6400 × 1024 = 6,553,600 bytes per session fragment.
     */
    private static final long UPLOAD_SESSION_FRAGMENT_SIZE = 6400 * 1024;
    /**
     * 2097152 = 2 × 1024 × 1024 bytes; files of this size or larger go through an upload session.
     */
    private static final long UPLOAD_SESSION_THRESHOLD = 2097152L;

    private static final MediaType jsonMediaType = MediaType.parse("application/json");
    private static final MediaType generalFileMediaType = MediaType.parse("application/octet-stream");

    OneDriveProvider(Context context) {
        super(context, AUTHORITY_URL + AUTHORIZATION_ENDPOINT, REDIRECT_URI,
                AUTHORITY_URL + TOKEN_ENDPOINT, CLIENT_ID, SCOPE);
    }

    @Override
    public String getProviderName() {
        return mContext.getString(R.string.cloud_sync_onedrive);
    }

    @Override
    public CloudSync.CloudSyncError uploadFile(File file, String remotePath, final JSONObject uploadInfo, CloudSync.ResultCallback callback) {

        // Runs on the request thread, where the blocking helpers may wait for a token and for each
        // HTTP reply.
        Runnable operation = () -> {

            try {
                if (!file.canRead()) {
                    callback.onFailure(CloudSync.CloudSyncError.fileReadError);
                    return;
                }

                if (uploadInfo.has("uploadUrl")) {
                    // Check if the upload can be continued for the given file
                    long offset = getUploadSessionOffset(uploadInfo.getString("uploadUrl"));
                    // A negative offset is the negated status of a failed session query, for
                    // example -404, and skips resuming.
                    if (offset >= 0) {
                        // Continue from the point we discontinued previously
                        int result = uploadFileInMultiplePortions(uploadInfo.getString("uploadUrl"),
                                file, offset);
                        if (goodResponseCode(result)) {
                            // Success!
                            callback.onSuccess();
                            return;
                        }
                        if (result >= 500) {
                            // Temporary upload problem; bail out without removing the upload info
                            callback.onFailure(CloudSync.CloudSyncError.networkFailure);
                            return;
                        }
                    }
                    // Non-resumable upload; proceed from the start
                    uploadInfo.remove("uploadUrl");
                }

                int result;
                long fileSize = file.length();
                // The file keeps its own name inside the remote directory
                String normalizedPath = normalizePath(remotePath).replaceAll("/$", "") + "/" + file.getName();

                // Example: remotePath "photos/" with file "img.jpg" yields "/photos/img.jpg",
                // while "" or "/" yields "/img.jpg".
                if (fileSize < UPLOAD_SESSION_THRESHOLD) {
                    result = uploadSmallFile(file, normalizedPath);
                } else {
                    result = createUploadSession(normalizedPath, uploadInfo);
                }
                // A 404 is treated as a missing parent folder, and the same upload branch is
                // retried once after creating it.
                if (result == 404) {
                    // Couldn't save the file in the given location; try to create the intermediary
                    // directories
                    int separatorPos = normalizedPath.lastIndexOf('/');
                    if (separatorPos <= 0) {
                        // Trying to write in root folder and got 404 error? Something's wrong.
                        callback.onFailure(CloudSync.CloudSyncError.invalidServerResponse);
                        return;
                    }
                    // For example, "/a/b/img.jpg" creates "/a/b", building "/a" first if needed.
                    result = createDirectoryRecursive(normalizedPath.substring(0, separatorPos));
                    if (goodResponseCode(result)) {
                        if (fileSize < UPLOAD_SESSION_THRESHOLD) {
                            result = uploadSmallFile(file, normalizedPath);
                        } else {
                            result = createUploadSession(normalizedPath, uploadInfo);
                        }
                    }
                }
                // uploadUrl can exist here only when createUploadSession has just succeeded, since
                // any earlier one was removed above.
                if (goodResponseCode(result) && uploadInfo.has("uploadUrl")) {
                    // the upload session has been created; upload data:
                    result = uploadFileInMultiplePortions(uploadInfo.getString("uploadUrl"), file, 0);
                }
                if (goodResponseCode(result)) {
                    callback.onSuccess();
                } else if (result == 403) {
                    signOutAndReportError(CloudSync.CloudSyncError.accessDenied);
                    callback.onFailure(CloudSync.CloudSyncError.accessDenied);
                } else {
                    callback.onFailure(CloudSync.CloudSyncError.networkFailure);
                }

            } catch (InterruptedException e) {
                callback.onFailure(CloudSync.CloudSyncError.operationInterrupted);
                // Restores the interrupt status that catching the exception cleared, so code
                // further up this thread can still see it.
                Thread.currentThread().interrupt();
            } catch (TokenException e) {
                // Only accessDenied drops the credentials; any other token error is just reported.
                if (e.tokenError == CloudSync.CloudSyncError.accessDenied) {
                    signOutAndReportError(e.tokenError);
                }
                callback.onFailure(e.tokenError);
            } catch (JSONException e) {
                callback.onFailure(CloudSync.CloudSyncError.invalidServerResponse);
            } catch (IOException e) {
                callback.onFailure(CloudSync.CloudSyncError.networkFailure);
            }
        };

        // Fails at once when the request thread has already been cancelled.
        if (postOnRequestThread(operation)) {
            return CloudSync.CloudSyncError.asyncOperationStarted;
        } else {
            callback.onFailure(CloudSync.CloudSyncError.operationInterrupted);
            return CloudSync.CloudSyncError.operationInterrupted;
        }
    }

    private String normalizePath(String path) {
        // Only one trailing slash is removed. Examples: "a/b/" becomes "a/b" and then "/a/b", and
        // "" becomes "/".
        if (path.endsWith("/")) {
            path = path.substring(0, path.lastIndexOf('/'));
        }
        if (path.isEmpty() || !path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    /**
     * Examples: ("/" or "", "children") gives BASE_URL + "/children"; ("/a/b", "content") gives
     * BASE_URL + ":/a/b:/content".
     */
    private String getUrl(String path, String operation) {
        if (path.isEmpty() || path.equals("/")) {
            return operation.isEmpty() ? BASE_URL : (BASE_URL + '/' + operation);
        } else {
            String result = BASE_URL + ":" + path;
            return operation.isEmpty() ? result : (result + ":/" + operation);
        }
    }

    /*
    Create a directory in OneDrive.

    @param path      absolute pathname (with directory to be created as last component).
    @return status code if the server was successfully reached (otherwise throws an exception).
     */
    private int createDirectory(String path) throws TokenException, IOException, InterruptedException {
        // path must contain '/', which holds for the normalized paths callers pass. Example:
        // "/a/b" gives parent "/a" and name "b", while "/a" gives parent "", which getUrl maps to
        // the root's children.
        int separatorPos = path.lastIndexOf('/');
        String parent = path.substring(0, separatorPos);
        String directoryName = path.substring(separatorPos + 1);
        // A trailing slash leaves no name, so 404 is returned without a request.
        if (directoryName.isEmpty()) {
            return 404;
        }
        try {
            // Posts {"name": directoryName, "folder": {}} to the parent's children collection.
            return synchronousRequest(synchronousGetAuthenticatedRequest()
                    .url(getUrl(parent, "children"))
                    .post(RequestBody.create(jsonMediaType, new JSONObject()
                            .put("name", directoryName)
                            .put("folder", new JSONObject()).toString()))
                    .build()).code;
        } catch (JSONException e) {
            throw new RuntimeException();
        }
    }

    /*
    Create a directory, creating missing parent directories first when the server reports 404.
     */
    private int createDirectoryRecursive(String path) throws TokenException, IOException, InterruptedException {
        int result = createDirectory(path);
        // Recursion climbs one level per 404 and stops at a top-level folder, whose parent is
        // empty. If the parent cannot be made, the first 404 is returned.
        if (result == 404) {
            String parent = path.substring(0, path.lastIndexOf('/'));
            if (!parent.isEmpty() && goodResponseCode(createDirectoryRecursive(parent))) {
                return createDirectory(path);
            }
        }
        return result;
    }

    /*
    Create an uploads session for large file upload.

    @param path  path where the file will be uploaded.
    @param uploadInfo  receives uploadUrl and expirationDateTime on success.
    @return HTTP status code of the request.
     */
    private int createUploadSession(String path, JSONObject uploadInfo)
            throws TokenException, IOException, JSONException, InterruptedException {

        // Sends an empty JSON body. The reply's uploadUrl and expirationDateTime are read with
        // getString, so a missing field throws JSONException, which uploadFile reports as
        // invalidServerResponse.
        ServerResponse response = synchronousRequest(synchronousGetAuthenticatedRequest()
                .url(getUrl(path, "createUploadSession"))
                .post(RequestBody.create(jsonMediaType, "{}"))
                .build());

        if (goodResponseCode(response.code)) {
            uploadInfo.put("uploadUrl", response.response.getString("uploadUrl"));
            uploadInfo.put("expirationDateTime", response.response.getString("expirationDateTime"));
        }

        return response.code;
    }

    private int uploadSmallFile(File file, String remotePath)
            throws TokenException, IOException, JSONException, InterruptedException {

        // Sends the whole file in one PUT to the item's content endpoint.
        return synchronousRequest(synchronousGetAuthenticatedRequest()
                .url(getUrl(remotePath, "content"))
                .put(RequestBody.create(generalFileMediaType, file))
                .build()).code;
    }

    /*
    Upload one portion of a file to an upload session.

    @param url upload session URL
    @param file file to upload
    @param offset position in the file where the portion starts
    @param length size of the portion
    @return HTTP code indicating success or failure of operation.
     */
    private int uploadFilePortion(String url, File file, long offset, long length) throws IOException, JSONException, InterruptedException {
        // Example: offset 0 and length 6,553,600 for a 10,000,000-byte file give the header "bytes
        // 0-6553599/10000000"; Locale.US keeps the digits ASCII.
        long fileSize = file.length();
        // No Authorization header is added; the session URL is used on its own.
        return synchronousRequest(new Request.Builder()
                .url(url)
                .put(new RequestBody() {

                    @Override
                    public MediaType contentType() {
                        return generalFileMediaType;
                    }

                    @Override
                    public long contentLength() throws IOException {
                        return length;
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        // Each writeTo call opens its own stream and skips to offset, so every
                        // write of the body reads only the bytes from offset to offset + length -
                        // 1.
                        FileInputStream stream = new FileInputStream(file);
                        Source fileSource = null;
                        stream.skip(offset);
                        try {
                            fileSource = Okio.source(stream);
                            sink.write(fileSource, length);
                        } finally {
                            if (fileSource != null) {
                                fileSource.close();
                            }
                            stream.close();
                        }
                    }
                })
                .addHeader("Content-Range", String.format(Locale.US, "bytes %d-%d/%d", offset, offset + length - 1, fileSize))
                .build()).code;
    }

    /**
     * Returns the next byte the session expects, or the negated HTTP status when the query fails,
     * for example -404. Like the portion uploads, the query carries no token.
     */
    private long getUploadSessionOffset(String url) throws IOException, JSONException, InterruptedException {
        // Get information about an upload session in progress
        ServerResponse response = synchronousRequest(new Request.Builder().url(url).get().build());
        // Example: nextExpectedRanges ["6553600-"] yields 6553600. A range without '-' or with a
        // non-numeric start throws JSONException.
        if (goodResponseCode(response.code)) {
            // Any parsing problem is reported as JSONException
            String expectedRange = response.response.getJSONArray("nextExpectedRanges").getString(0);
            int dashPos = expectedRange.indexOf('-');
            if (dashPos >= 0) {
                try {
                    return Long.valueOf(expectedRange.substring(0, dashPos));
                } catch (NumberFormatException e) {
                    throw new JSONException("Invalid range");
                }
            }
            throw new JSONException("Invalid range");
        }
        // Negative returns are interpreted as errors
        return -response.code;
    }

    private int uploadFileInMultiplePortions(String url, File file, long offset)
            throws IOException, JSONException, InterruptedException {

        // Starting at 200 lets the loop begin; if offset is already at the end, 200 is returned
        // without a request.
        int result = 200;
        long fileSize = file.length();
        while (offset < fileSize && goodResponseCode(result)) {
            // Example for 10,000,000 bytes from offset 0: portions of 6,553,600 and then 3,446,400
            // bytes, after which offset passes fileSize and the loop ends. The loop also stops at
            // the first non-2xx portion and returns its code.
            long portionSize = Math.min(fileSize - offset, UPLOAD_SESSION_FRAGMENT_SIZE);
            result = uploadFilePortion(url, file, offset, portionSize);
            offset += UPLOAD_SESSION_FRAGMENT_SIZE;
        }
        return result;
    }
}
