// Stand-in for the Facebook SDK's settings holder (an ad/analytics SDK): n gives the application id, which this app's
// manifest does not name, so there is none.
package com.facebook;

public final class i_2 {
    private i_2() {
    }

    public static String n() {
        return null;
    }
}
