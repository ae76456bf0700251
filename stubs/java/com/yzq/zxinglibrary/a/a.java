// Stand-in for the QR scanner library's screen settings (library not served).
package com.yzq.zxinglibrary.a;

import java.io.Serializable;

public class a implements Serializable {
    private int frameLineColor;
    private int cornerColor;

    /** Colour resource of the scan frame's corners. */
    public void b(int colorRes) {
        cornerColor = colorRes;
    }

    /** Colour resource of the scan frame's line. */
    public void c(int colorRes) {
        frameLineColor = colorRes;
    }
}
