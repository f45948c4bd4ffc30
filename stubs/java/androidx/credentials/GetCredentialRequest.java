// Stand-in for Credential Manager's GetCredentialRequest (androidx.credentials, a sign-in service
// library).
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the options list, without the library's public getCredentialOptions.
 */
public class GetCredentialRequest {
    final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) {
        this.options = options;
    }

    public static class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(options));
        }
    }
}
