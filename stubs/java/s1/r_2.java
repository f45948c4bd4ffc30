// Stand-in for Play services FIDO's public-key credential request options (a sign-in service library): passed through.
package s1;

public class r_2 {
}
