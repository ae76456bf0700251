// Stand-in for the app-update downloader library's manager (library not served): downloads the
// url over HTTP on a thread into the app's files and reports to the listener on the main thread.
package com.azhon.appupdate.c;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String apkName;
    private String url;
    private com.azhon.appupdate.config.a config;
    private volatile boolean cancelled;

    private a(Context context) {
        this.context = context.getApplicationContext();
    }

    public static a a(Context context) {
        return new a(context);
    }

    /** File name of the download. */
    public a b(String apkName) {
        this.apkName = apkName;
        return this;
    }

    public a a(String url) {
        this.url = url;
        return this;
    }

    /** Notification icon; no notification is shown here. */
    public a b(int icon) {
        return this;
    }

    public a a(com.azhon.appupdate.config.a config) {
        this.config = config;
        return this;
    }

    /** Expected MD5; the caller checks it. */
    public a g(String md5) {
        return this;
    }

    /** Starts the download. */
    public void o() {
        final com.azhon.appupdate.b.b listener = config.listener();
        cancelled = false;
        // Runs the download on a bare thread inside the manager, where the library hands the work
        // to its own download service. Every listener call is posted to the main looper in order,
        // so start, progress and then done or cancel reach the UI thread in sequence.
        new Thread() {
            @Override
            public void run() {
                post(new Runnable() {
                    public void run() {
                        listener.a();
                    }
                });
                try {
                    final File file = new File(context.getFilesDir(), apkName);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    final int max = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int done = 0;
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        final int progress = done;
                        post(new Runnable() {
                            public void run() {
                                listener.a(max, progress);
                            }
                        });
                    }
                    out.close();
                    in.close();
                    post(new Runnable() {
                        public void run() {
                            if (cancelled) {
                                listener.cancel();
                            } else {
                                listener.a(file);
                            }
                        }
                    });
                } catch (final IOException e) {
                    post(new Runnable() {
                        public void run() {
                            listener.a(e);
                        }
                    });
                }
            }
        }.start();
    }

    /** Cancels the download. */
    public void p() {
        cancelled = true;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
