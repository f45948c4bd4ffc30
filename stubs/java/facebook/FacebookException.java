// Stand-in for the Facebook SDK's FacebookException (facebook = com.facebook, a sign-in service library).
package facebook;

public class FacebookException extends RuntimeException {
}
