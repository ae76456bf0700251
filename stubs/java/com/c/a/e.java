// Stand-in for the runtime-permission helper's callback (library not served): what it is told.
package com.c.a;

import java.util.List;

public abstract class e {
    /** Every permission asked for is granted. */
    public void a(int requestCode) {
    }

    /** Some are denied, and b did not take the case over. */
    public void a(int requestCode, List<String> denied) {
    }

    /** Some are denied; true when the caller asks again itself. */
    public boolean b(int requestCode, List<String> denied) {
        return false;
    }
}
