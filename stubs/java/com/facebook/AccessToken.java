// Stand-in for Facebook Login's AccessToken (com.facebook, a sign-in service library).
package com.facebook;

import java.io.Serializable;
import java.util.Date;

public class AccessToken implements Serializable {
    private final String token;
    private final String userId;
    private final Date expires;

    /**
     * The Facebook SDK's constructor also needs an application id and permission lists.
     */
    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
