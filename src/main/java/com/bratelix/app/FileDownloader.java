/*
 * Downloads one URL per request to a local path on the IntentService worker thread and reports
 * each stage as a local broadcast that echoes the request's extras. A CANCEL request is handled in
 * onStartCommand on the main thread. There it trips the token of the running download through the
 * volatile cancelToken field, and the copy loop polls that token before each read. A response
 * outside 2xx, a content type on the unacceptable list, or any I/O failure ends in ERROR and
 * deletes the partial file.
 */
package com.bratelix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP. It broadcasts DOWNLOADING, PROGRESS
 * while it copies, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); every broadcast
 * carries the request's extras. A download that does not finish leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only while onHandleIntent runs a download, so a CANCEL with nothing running only stops
     * the service.
     */
    private volatile CancelToken cancelToken;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        CancelToken token = cancelToken;
        if (token != null) {
            token.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel has to act here: in onHandleIntent it would wait behind the download it stops.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            CancelToken token = cancelToken;
            if (token != null) token.cancel();
            // stopSelf() with no start id stops the service even if more downloads are queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach this queue through super.onStartCommand and are skipped here.
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        CancelToken token = new CancelTokenImpl();
        cancelToken = token;
        File file = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
        // DOWNLOADING goes out before connecting, so receivers hear it even for requests that then
        // fail.
        broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.app.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only codes 200 to 299 pass; a 404 with response message "Not Found" becomes the
            // error message "HTTP 404 Not Found" through the catch below.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg"; list entries match only when lower case.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // Comes back as -1 when the server sends no length, and is broadcast as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                // The token is checked before each read, so a cancel takes effect within one
                // buffer of up to 64 KiB; a PROGRESS broadcast follows each chunk written.
                for (int n; !token.isCancelled() && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    broadcastManager.sendBroadcast(result(intent, "PROGRESS")
                            .putExtra("com.example.app.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.example.app.extra.TOTAL_BYTES", total));
                }
            }
            // The streams are closed by this point, so the partial file can be deleted.
            if (token.isCancelled()) {
                file.delete();
                broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
            } else {
                broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            // Some IOExceptions carry no message; toString then gives at least the exception
            // class.
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            broadcastManager.sendBroadcast(result(intent, "ERROR").putExtra("com.example.app.extra.ERROR_MESSAGE", message));
        } finally {
            // Clearing the token means a later CANCEL cannot reach a download that has already
            // ended.
            cancelToken = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast copies the request's extras, so FROM_URI and TO_PATH reach receivers such as
     * AudioResolver, which keys its listeners on FROM_URI.
     */
    private static Intent result(Intent request, String name) {
        Intent broadcast = new Intent("com.example.app.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }
}
