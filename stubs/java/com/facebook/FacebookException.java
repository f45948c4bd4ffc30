// Stand-in for the Facebook SDK's FacebookException (com.facebook, a sign-in service library).
package com.facebook;

public class FacebookException extends RuntimeException {
}
