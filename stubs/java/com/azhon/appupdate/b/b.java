// Stand-in for the app-update downloader library's download listener (library not served).
package com.azhon.appupdate.b;

import java.io.File;

public interface b {
    /** The download starts. */
    void a();

    /** Bytes so far of max. */
    void a(int max, int progress);

    /** The download is done, into file. */
    void a(File file);

    void cancel();

    void a(Exception e);
}
