// Stand-in for Play services' ApiExceptionMapper (com.google.android.gms.common.api.internal, a sign-in service
// library): only constructed.
package com.google.android.gms.common.api.internal;

public class ApiExceptionMapper {
}
