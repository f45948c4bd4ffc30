/*
 * Enumerates two code challenge methods, S256 and PLAIN, each declared with a label.
 */
package auth.pkce;

public enum CodeChallengeMethod {
    S256("S256"),
    PLAIN("plain");

    CodeChallengeMethod(String value) {
    }
}
