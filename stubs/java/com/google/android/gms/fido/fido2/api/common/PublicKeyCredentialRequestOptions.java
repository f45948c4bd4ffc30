// Stand-in for Play services FIDO's PublicKeyCredentialRequestOptions (com.google.android.gms.fido.fido2.api.common, a
// sign-in service library): passed through.
package com.google.android.gms.fido.fido2.api.common;

public class PublicKeyCredentialRequestOptions {
}
