// Stand-in for Credential Manager's NoCredentialException (credentialerrors = androidx.credentials.exceptions, a sign-in service
// library).
package credentialerrors;

public class NoCredentialException extends GetCredentialException {
}
