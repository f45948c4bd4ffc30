// Stand-in for the Facebook SDK's FacebookCallback (com.facebook, a sign-in service library).
package com.facebook;

public interface FacebookCallback<R> {
    void onSuccess(R result);

    void onCancel();

    void onError(FacebookException error);
}
