// Stand-in for the app-update downloader library's settings (library not served): keeps the
// download listener; the display flags are taken and have no effect here.
package com.azhon.appupdate.config;

import com.azhon.appupdate.b.b;

public class a {
    private b listener;

    public a a(boolean flag) {
        return this;
    }

    public a b(boolean flag) {
        return this;
    }

    public a c(boolean flag) {
        return this;
    }

    public a d(boolean flag) {
        return this;
    }

    public a e(boolean flag) {
        return this;
    }

    public a a(b listener) {
        this.listener = listener;
        return this;
    }

    public b listener() {
        return listener;
    }
}
