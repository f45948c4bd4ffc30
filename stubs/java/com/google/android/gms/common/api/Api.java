// Stand-in for Play services' Api (com.google.android.gms.common.api, a sign-in service library): names an API and
// keeps the builder of its client.
package com.google.android.gms.common.api;

import x1.S1_2;

public final class Api {
    final S1_2 clientBuilder;

    public Api(String name, S1_2 clientBuilder, ClientKey clientKey) {
        this.clientBuilder = clientBuilder;
    }

    public static final class ClientKey {
    }

    public interface ApiOptions {
        ApiOptions NO_OPTIONS = new ApiOptions() {
        };
    }
}
