// Stand-in for Play services' RemoteCall (com.google.android.gms.common.api.internal, a sign-in service library): the
// work of one call, given the connected client and the call's completion source.
package com.google.android.gms.common.api.internal;

public interface RemoteCall {
    void accept(Object client, Object taskSource);
}
