// Stand-in for Credential Manager's NoCredentialException (androidx.credentials.exceptions, a sign-in service
// library).
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
}
