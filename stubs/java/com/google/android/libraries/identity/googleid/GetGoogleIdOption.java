// Stand-in for Google ID's GetGoogleIdOption (com.google.android.libraries.identity.googleid, a sign-in service
// library): with the authorized filter on, only accounts that signed in with this app before are offered.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/**
 * The builder starts with the filter on; this stub's own allows passes an account that signed in
 * before, or any account when the filter is off.
 */
public class GetGoogleIdOption extends CredentialOption {
    private final boolean filterByAuthorizedAccounts;
    private final String serverClientId;

    private GetGoogleIdOption(boolean filterByAuthorizedAccounts, String serverClientId) {
        this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
        this.serverClientId = serverClientId;
    }

    @Override
    public boolean allows(boolean authorizedAccount) {
        return authorizedAccount || !filterByAuthorizedAccounts;
    }

    @Override
    public String toString() {
        return "GetGoogleIdOption(filterByAuthorizedAccounts=" + filterByAuthorizedAccounts
                + ", serverClientId=" + serverClientId + ")";
    }

    public static class Builder {
        private boolean filterByAuthorizedAccounts = true;
        private String serverClientId;

        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            filterByAuthorizedAccounts = filter;
            return this;
        }

        public Builder setServerClientId(String id) {
            serverClientId = id;
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(filterByAuthorizedAccounts, serverClientId);
        }
    }
}
