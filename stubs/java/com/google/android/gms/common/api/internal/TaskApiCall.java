// Stand-in for Play services' TaskApiCall (com.google.android.gms.common.api.internal, a sign-in service library): a
// remote call with its method key.
package com.google.android.gms.common.api.internal;

public final class TaskApiCall {
    public final RemoteCall remoteCall;
    public final int methodKey;

    private TaskApiCall(RemoteCall remoteCall, int methodKey) {
        this.remoteCall = remoteCall;
        this.methodKey = methodKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private RemoteCall remoteCall;
        private int methodKey;

        public Builder run(RemoteCall remoteCall) {
            this.remoteCall = remoteCall;
            return this;
        }

        public Builder setMethodKey(int methodKey) {
            this.methodKey = methodKey;
            return this;
        }

        /**
         * Builds with no remote call set, where Play services' builder fails a check.
         */
        public TaskApiCall build() {
            return new TaskApiCall(remoteCall, methodKey);
        }
    }
}
