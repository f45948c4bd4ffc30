/*
 * Exercises several library pieces under Robolectric: a FIDO sign request whose task completes
 * with a PendingIntent, parcel round trips of config objects, a PKCE value check, a filter that
 * strips banned event parameters once settings name them, and a flow forwarded into a channel
 * inside runBlocking.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import app.config.ApiEndpoints;
import app.config.ConfigBundle;
import app.config.RootConfig;

import auth.pkce.PkceValidator;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.tasks.Task;
import coroutines.SuspendBlockAdapter;
import events.BannedParamFilter;
import fido.Fido2ApiClient;
import java.util.ArrayList;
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
        Task<?> task = new Fido2ApiClient(activity).getSignPendingIntent(new PublicKeyCredentialRequestOptions());
        AtomicReference<Object> result = new AtomicReference<>();
        task.addOnCompleteListener(activity, t -> result.set(t.getResult()));
        // The completion listener is bound to the activity and runs on the main looper, so the
        // result stays unset until that looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.get() instanceof PendingIntent);
    }

    @Test
    public void configBundleAndRootConfigSurviveAParcel() {
        ConfigBundle bundle = new ConfigBundle();
        ApiEndpoints api = new ApiEndpoints();
        api.setWss(new ArrayList<>(Arrays.asList("wss://a")));
        bundle.setApiEndpoints(api);
        RootConfig root = new RootConfig();
        root.setVersion("3");
        RootConfig.Range range = new RootConfig.Range();
        range.setMax(9);
        root.setRange(range);
        RootConfig.Counter counter = new RootConfig.Counter();
        counter.setCount(4);
        root.setCounter(counter);
        RootConfig.Size size = new RootConfig.Size();
        size.setHeight(720);
        root.setSize(size);

        // Both objects share one parcel, so they must be read back in the order they were written.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(bundle, 0);
        parcel.writeParcelable(root, 0);
        // Writing leaves the position at the end; rewinding to 0 makes the first read start at the
        // bundle.
        parcel.setDataPosition(0);
        ConfigBundle bundleBack = parcel.readParcelable(ConfigBundle.class.getClassLoader());
        RootConfig rootBack = parcel.readParcelable(RootConfig.class.getClassLoader());
        // Recycled only after both reads, since the read objects no longer depend on the parcel.
        parcel.recycle();
        assertEquals(Arrays.asList("wss://a"), bundleBack.getApiEndpoints().getWss());
        // The four nested values are joined into one string, so version 3, max 9, count 4 and
        // height 720 must all survive the round trip for it to match.
        assertEquals("3 9 4 720", rootBack.getVersion() + " " + rootBack.getRange().getMax() + " "
                + rootBack.getCounter().getCount() + " " + rootBack.getSize().getHeight());
    }

    @Test
    public void pkceValueMustBeNonEmptyWithoutSpaces() {
        assertTrue(PkceValidator.isValid("abc-123"));
        assertFalse(PkceValidator.isValid("abc 123"));
        // The empty string and null both fail, as well as any value with a space.
        assertFalse(PkceValidator.isValid(""));
        assertFalse(PkceValidator.isValid(null));
    }

    @Test
    public void bannedParamsAreStrippedOnceSettingsNameThem() {
        Bundle params = new Bundle();
        params.putString("email", "a@b.c");
        params.putString("level", "3");
        // With no banned names loaded yet, stripping leaves email in place.
        BannedParamFilter.loadBannedParams();
        BannedParamFilter.stripBannedParams(params);
        assertTrue(params.containsKey("email"));

        // Puts an entry built from a JSON array naming email and phone under the key from
        // com.facebook.i_2.n(); the filter sees it only after loadBannedParams runs again.
        z0.w_2.put(com.facebook.i_2.n(), new z0.r_2(new JSONArray().put("email").put("phone")));
        BannedParamFilter.loadBannedParams();
        BannedParamFilter.stripBannedParams(params);
        assertFalse(params.containsKey("email"));
        assertEquals("3", params.getString("level"));
        // Only names actually removed are recorded: phone is listed but was never in params, so
        // _bannedParams holds just email, and level is untouched.
        assertEquals("[\"email\"]", params.getString("_bannedParams"));
    }

    @Test
    public void flowIsForwardedIntoARendezvousChannel() throws Exception {
        Object received = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> {
            // Capacity 0 makes the channel a rendezvous one, so each value the flow emits waits
            // until toList takes it, keeping the order a, b, c.
            ReceiveChannel<Object> channel = ProduceKt.produce(scope, EmptyCoroutineContext.INSTANCE, 0,
                    (producer, c) -> FlowKt.flowOf("a", "b", "c").collect(new SuspendBlockAdapter(producer.getChannel()), c));
            // toList drains until the producer block ends, which happens when collect returns
            // after the third value.
            return ChannelsKt.toList(channel, done);
        });
        assertEquals(Arrays.asList("a", "b", "c"), received);
    }
}
