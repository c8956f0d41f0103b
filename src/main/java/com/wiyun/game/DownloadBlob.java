/*
 * Downloads the file named by the "blob_url" extra on a background thread and shows progress while
 * it runs. On success it broadcasts the bytes as com.wiyun.game.BLOB_DOWNLOADED to registered
 * receivers and closes. readResponse buffers the whole body in memory; progress is shown against
 * Content-Length when that header is present and as an indeterminate bar otherwise. The cancel
 * button and onDestroy set flags that readResponse checks between chunks. A status of 300 or more,
 * a read error, a cancellation or an exception each end with a failure toast and finish.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.c.NetworkMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Downloads a blob file and broadcasts its data.
 *
 */
public class DownloadBlob extends Activity implements View.OnClickListener {
    private ProgressBar progressBar;
    private String blobUrl;
    /**
     * Set when the response has no Content-Length; byte counting and progress updates are then
     * skipped.
     */
    private boolean unknownLength;
    /**
     * Length from Content-Length, used as the progress maximum and as the divisor for the
     * percentage.
     */
    private int totalBytes;
    private TextView statusText;
    private int downloadedBytes;
    /**
     * finished and cancelled are written on the UI thread and polled by the download thread in
     * readResponse; either one makes readResponse return false.
     */
    private boolean finished;
    private boolean cancelled;

    private void readExtras() {
        Intent extras = getIntent();
        blobUrl = extras.getStringExtra("blob_url");
    }

    /**
     * Copies the entity into out in 4096-byte chunks and returns true only when the end of the
     * stream is reached. A null stream, a stop flag or any exception inside the loop returns
     * false, and the caller then treats the download as failed.
     */
    private boolean readResponse(HttpResponse response, ByteArrayOutputStream out) throws IOException {
        byte[] data = new byte[4096];
        int n = 0;
        HttpEntity entity = response.getEntity();
        final InputStream input = entity.getContent();

        if (input != null) {
            // Starting at 0 means the first pass writes nothing and only checks the flags before
            // the first read; each later pass writes the chunk just read.
            n = 0;
            while (n != -1) {
                try {
                    out.write(data, 0, n);
                    if (finished || cancelled) {
                        return false;
                    }
                    if (!unknownLength) {
                        // For example, with totalBytes 20000 and downloadedBytes 5000 the text
                        // reads "5000/20000 (25%)". The percentage uses integer division and shows
                        // 0 when the total is zero.
                        downloadedBytes += n;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String step = String.format("%d/%d (%d%%)", downloadedBytes, totalBytes,
                                        totalBytes == 0 ? 0 : downloadedBytes * 100 / totalBytes);
                                statusText.setText(step);
                                progressBar.setProgress(downloadedBytes);
                            }
                        });
                    }
                    // read returns -1 at the end of the stream, which ends the loop and leads to
                    // the true result.
                    n = input.read(data);
                } catch (Exception e) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.wy_progress);
        statusText = (TextView) findViewById(R.id.wy_text);
        Button cancelButton = (Button) findViewById(R.id.wy_button);
        cancelButton.setOnClickListener(this);
    }

    private void showFailure() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(DownloadBlob.this, R.string.wy_toast_failed_to_download_challenge_blob,
                        Toast.LENGTH_SHORT).show();

                finish();
            }
        });
    }

    /**
     * Connection and socket timeouts are both 10 seconds, and requests use HTTP/1.0 without
     * Expect: 100-continue.
     */
    private DefaultHttpClient createHttpClient() {
        BasicHttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        HttpProtocolParams.setUseExpectContinue(params, false);

        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);

        DefaultHttpClient client = new DefaultHttpClient(params);

        // A proxy is set only when NetworkMonitor reports no connection but does report a default
        // proxy, and only if that proxy is non-null.
        if (!NetworkMonitor.isConnected() && NetworkMonitor.hasDefaultProxy()) {
            HttpHost proxy = NetworkMonitor.getDefaultProxy();
            if (proxy != null) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }

        return client;
    }

    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.wy_button) {
            // The flag is set before finish so the download thread stops at its next chunk instead
            // of broadcasting.
            cancelled = true;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_download_blob);

        readExtras();

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops a still-running download after its current chunk when the activity is destroyed
        // for any other reason.
        finished = true;

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Thread download = new Thread() {
            @Override
            public void run() {
                DefaultHttpClient client = createHttpClient();
                try {
                    // The stored URL is passed through ImageLoader.resolveUrl before the request
                    // is built.
                    HttpGet getBlob = new HttpGet(ImageLoader.resolveUrl(blobUrl));

                    HttpResponse response = client.execute(getBlob);
                    int statusCode = response.getStatusLine().getStatusCode();

                    // Redirect and error statuses count as failure; only statuses below 300 go on
                    // to read the body.
                    if (statusCode >= 300) {
                        showFailure();
                    } else {
                        Header contentLengthHeader = response.getFirstHeader("Content-Length");
                        if (contentLengthHeader == null) {
                            unknownLength = true;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setIndeterminate(true);
                                }
                            });
                        } else {
                            // The header value is parsed with ImageLoader.parseInt and becomes the
                            // progress maximum.
                            totalBytes = ImageLoader.parseInt(contentLengthHeader.getValue());
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setMax(totalBytes);
                                }
                            });
                        }

                        byte[] buf = null;

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        if (readResponse(response, baos)) {
                            buf = baos.toByteArray();
                        }

                        // buf stays null whenever readResponse returned false, including after a
                        // cancel, so that case also ends in the failure toast.
                        if (buf == null) {
                            showFailure();
                        } else {
                            Intent broadcast = new Intent("com.wiyun.game.BLOB_DOWNLOADED");
                            broadcast.putExtra("blob", buf);
                            // Only dynamically registered receivers get the broadcast; receivers
                            // declared in the manifest are not started by it.
                            broadcast.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            sendBroadcast(broadcast);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    showFailure();
                } finally {
                    // Releases the client's connections whether the download succeeded, failed or
                    // threw.
                    client.getConnectionManager().shutdown();
                }
            }
        };

        // As a daemon, the thread does not keep the process alive, and minimum priority keeps it
        // behind the UI thread.
        download.setDaemon(true);
        download.setName("Blob Download Thread");
        download.setPriority(Thread.MIN_PRIORITY);
        download.start();
    }
}
