/*
 * Uploads files to Google Drive through the OAuth2Provider base, which supplies the request
 * thread, the authenticated request builders and the token handling. Every endpoint URL passes
 * through CloudSync.serverUrl, so the otgcamera.cloud.url property can redirect it. An upload
 * first resolves each segment of the remote directory to a Drive folder id, searching for the
 * folder and creating it when missing. It then sends a multipart request with the file's metadata
 * and content into the last folder.
 */
package io.qualetor.otgcamera.cloudsync;

import android.content.Context;

import io.qualetor.otgcamera.R;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveProvider extends OAuth2Provider {
    private static final String CLIENT_ID =
            "YOUR_CLIENT_ID.apps.googleusercontent.com";
    private static final String REDIRECT_URI = "io.qualetor.otgcamera:/redirect";
    private static final String AUTHORIZATION_ENDPOINT = CloudSync.serverUrl("https://accounts.google.com/o/oauth2/v2/auth");
    private static final String TOKEN_ENDPOINT = CloudSync.serverUrl("https://www.googleapis.com/oauth2/v4/token");
    private static final String SCOPE = "https://www.googleapis.com/auth/drive";

    private static final String FILES_URL = CloudSync.serverUrl("https://www.googleapis.com/drive/v3/files");
    private static final String UPLOAD_URL = CloudSync.serverUrl("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart");
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Media types for the JSON metadata part and for the raw file part of an upload.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json");
    private static final MediaType generalFileMediaType = MediaType.parse("application/octet-stream");

    public GoogleDriveProvider(Context context) {
        super(context, AUTHORIZATION_ENDPOINT, REDIRECT_URI, TOKEN_ENDPOINT, CLIENT_ID, SCOPE);
    }

    @Override
    public String getProviderName() {
        return mContext.getString(R.string.cloud_sync_googledrive);
    }

    /**
     * Finds or creates each folder of remoteDirectory below the Drive root, then uploads the file
     * into the last one under its own name. Runs on the request thread, and every outcome is
     * reported through resultCallback.
     */
    @Override
    public CloudSync.CloudSyncError uploadFile(File file, String remoteDirectory, JSONObject providerSpecific, CloudSync.ResultCallback resultCallback) {
        // The whole operation runs later on the request thread; this method itself only posts it.
        Runnable operation = () -> {
            try {
                if (!file.canRead()) {
                    resultCallback.onFailure(CloudSync.CloudSyncError.fileReadError);
                    return;
                }

                // "root" is Drive's alias for the top folder, which is the parent of the first
                // segment.
                String parentId = "root";
                // Seeded with a good code so the loop starts; once a request fails, later segments
                // are skipped and that failed response is reported.
                ServerResponse response = new ServerResponse(200);
                // For example, "/Videos/2" splits into "", "Videos" and "2", and empty segments
                // from leading or doubled slashes are skipped.
                for (String folderName : remoteDirectory.split("/")) {
                    if (!folderName.isEmpty() && goodResponseCode(response.code)) {
                        response = findOrCreateFolder(parentId, folderName);
                        parentId = goodResponseCode(response.code) ? response.response.getString("id") : parentId;
                    }
                }
                if (goodResponseCode(response.code)) {
                    response = uploadIntoFolder(file, parentId);
                }

                if (goodResponseCode(response.code)) {
                    resultCallback.onSuccess();
                } else if (response.code == 403) {
                    signOutAndReportError(CloudSync.CloudSyncError.accessDenied);
                    resultCallback.onFailure(CloudSync.CloudSyncError.accessDenied);
                } else {
                    resultCallback.onFailure(CloudSync.CloudSyncError.networkFailure);
                }
            } catch (InterruptedException e) {
                resultCallback.onFailure(CloudSync.CloudSyncError.operationInterrupted);
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            } catch (TokenException e) {
                // Only an accessDenied token error clears the credentials; other token errors are
                // only reported.
                if (e.tokenError == CloudSync.CloudSyncError.accessDenied) {
                    signOutAndReportError(e.tokenError);
                }
                resultCallback.onFailure(e.tokenError);
            } catch (JSONException e) {
                resultCallback.onFailure(CloudSync.CloudSyncError.invalidServerResponse);
            } catch (IOException e) {
                resultCallback.onFailure(CloudSync.CloudSyncError.networkFailure);
            }
        };

        // If the operation cannot be posted, the callback still receives a failure, so a caller
        // waiting on it gets an answer.
        if (postOnRequestThread(operation)) {
            return CloudSync.CloudSyncError.asyncOperationStarted;
        } else {
            resultCallback.onFailure(CloudSync.CloudSyncError.operationInterrupted);
            return CloudSync.CloudSyncError.operationInterrupted;
        }
    }

    /**
     * On success the response is the folder's resource, with its "id".
     */
    private ServerResponse findOrCreateFolder(String parentId, String folderName)
            throws TokenException, IOException, JSONException, InterruptedException {
        // Backslashes are escaped before quotes, so a'b becomes a\'b; the other order would double
        // the backslash just added. Trashed folders are excluded, so a deleted folder is never
        // reused.
        String query = String.format("name = '%s' and '%s' in parents and mimeType = '%s' and trashed = false",
                folderName.replace("\\", "\\\\").replace("'", "\\'"), parentId, FOLDER_MIME_TYPE);
        ServerResponse response = synchronousRequest(synchronousGetAuthenticatedRequest()
                .url(HttpUrl.parse(FILES_URL).newBuilder().addQueryParameter("q", query).build())
                .get()
                .build());
        if (!goodResponseCode(response.code)) {
            return response;
        }
        JSONArray folders = response.response.getJSONArray("files");
        // When several folders match, the first one returned is used.
        if (folders.length() > 0) {
            // Swapping the list for the folder object gives callers the same shape as the create
            // response below, with its "id".
            response.response = folders.getJSONObject(0);
            return response;
        }

        // With no match, the folder is created under parentId, and Drive returns the new file
        // resource with its id.
        return synchronousRequest(synchronousGetAuthenticatedRequest()
                .url(FILES_URL)
                .post(RequestBody.create(jsonMediaType, new JSONObject()
                        .put("name", folderName)
                        .put("mimeType", FOLDER_MIME_TYPE)
                        .put("parents", new JSONArray().put(parentId)).toString()))
                .build());
    }

    private ServerResponse uploadIntoFolder(File file, String folderId)
            throws TokenException, IOException, JSONException, InterruptedException {
        // The metadata part names the file by its base name only and places it in folderId.
        String metadata = new JSONObject()
                .put("name", file.getName())
                .put("parents", new JSONArray().put(folderId)).toString();
        // multipart/related with the metadata part first and the content part second is the layout
        // Drive's multipart upload expects.
        return synchronousRequest(synchronousGetAuthenticatedRequest()
                .url(UPLOAD_URL)
                .post(new MultipartBody.Builder()
                        .setType(MediaType.parse("multipart/related"))
                        .addPart(RequestBody.create(jsonMediaType, metadata))
                        .addPart(RequestBody.create(generalFileMediaType, file))
                        .build())
                .build());
    }
}
