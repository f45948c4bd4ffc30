// Stand-in for Credential Manager's GetCredentialCancellationException (credentialerrors = androidx.credentials.exceptions, a sign-in service
// library).
package credentialerrors;

public class GetCredentialCancellationException extends GetCredentialException {
}
