// Stand-in for Facebook Login's AccessToken (com.facebook, a sign-in service library); m() = getToken,
// n() = getUserId, o() = isExpired.
package com.facebook;

import java.io.Serializable;
import java.util.Date;

public class AccessToken implements Serializable {
    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String m() {
        return token;
    }

    public String n() {
        return userId;
    }

    public boolean o() {
        return new Date().after(expires);
    }
}
