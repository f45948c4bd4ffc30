// Stand-in for Play services FIDO's client builder (a sign-in service library): builds the FIDO client.
package x1;

import android.content.Context;

public class S1_2 {
    public T1_2 buildClient(Context context) {
        return new T1_2(context);
    }
}
