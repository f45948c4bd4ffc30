// Stand-in for Credential Manager's GetCredentialCancellationException (androidx.credentials.exceptions, a sign-in service
// library).
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
}
