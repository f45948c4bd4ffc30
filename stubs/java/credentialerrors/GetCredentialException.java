// Stand-in for Credential Manager's GetCredentialException (credentialerrors = androidx.credentials.exceptions, a sign-in service
// library).
package credentialerrors;

public class GetCredentialException extends Exception {
}
