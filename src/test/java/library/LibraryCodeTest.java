package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Looper;

import auth.pkce.PkceValidator;
import com.google.android.gms.tasks.Task;
import coroutines.SuspendBlockAdapter;
import events.BannedParamFilter;
import fido.Fido2ApiClient;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.channels.ChannelsKt;
import kotlinx.coroutines.channels.ProduceKt;
import kotlinx.coroutines.channels.ReceiveChannel;
import kotlinx.coroutines.flow.FlowKt;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCodeTest {
    @Test
    public void fidoRequestCompletesItsTaskWithAPendingIntent() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Task<?> task = new Fido2ApiClient(activity).w(new s1.r_2());
        AtomicReference<Object> result = new AtomicReference<>();
        task.addOnCompleteListener(activity, t -> result.set(t.getResult()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.get() instanceof PendingIntent);
    }

    @Test
    public void pkceValueMustBeNonEmptyWithoutSpaces() {
        assertTrue(PkceValidator.isValid("abc-123"));
        assertFalse(PkceValidator.isValid("abc 123"));
        assertFalse(PkceValidator.isValid(""));
        assertFalse(PkceValidator.isValid(null));
    }

    @Test
    public void bannedParamsAreStrippedOnceSettingsNameThem() {
        Bundle params = new Bundle();
        params.putString("email", "a@b.c");
        params.putString("level", "3");
        BannedParamFilter.loadBannedParams();
        BannedParamFilter.stripBannedParams(params);
        assertTrue(params.containsKey("email"));

        z0.w_2.put(com.facebook.i_2.n(), new z0.r_2(new JSONArray().put("email").put("phone")));
        BannedParamFilter.loadBannedParams();
        BannedParamFilter.stripBannedParams(params);
        assertFalse(params.containsKey("email"));
        assertEquals("3", params.getString("level"));
        assertEquals("[\"email\"]", params.getString("_bannedParams"));
    }

    @Test
    public void flowIsForwardedIntoARendezvousChannel() throws Exception {
        Object received = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> {
            ReceiveChannel<Object> channel = ProduceKt.produce(scope, EmptyCoroutineContext.INSTANCE, 0,
                    (producer, c) -> FlowKt.flowOf("a", "b", "c").collect(new SuspendBlockAdapter(producer.getChannel()), c));
            return ChannelsKt.toList(channel, done);
        });
        assertEquals(Arrays.asList("a", "b", "c"), received);
    }
}
