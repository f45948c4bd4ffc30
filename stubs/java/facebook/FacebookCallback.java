// Stand-in for the Facebook SDK's FacebookCallback (facebook = com.facebook, a sign-in service library).
package facebook;

public interface FacebookCallback<R> {
    void onSuccess(R result);

    void onCancel();

    void onError(FacebookException error);
}
