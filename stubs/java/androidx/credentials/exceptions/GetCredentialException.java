// Stand-in for Credential Manager's GetCredentialException (androidx.credentials.exceptions, a sign-in service
// library).
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
}
