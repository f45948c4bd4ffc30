/*
 * Supplies web configuration to the server's registration step. A configuration is looked up by
 * name, falling back to the one stored under "default", and its websites are gathered through a
 * Delegate. Each website is then added to the Register as an adapter.
 */
package com.lanvilin.chineseworld.andserver.processor.generator;

import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.yanzhenjie.andserver.framework.website.Website;
import com.yanzhenjie.andserver.framework.config.Delegate;
import com.yanzhenjie.andserver.framework.config.WebConfig;

public final class ConfigRegister implements OnRegister {

    private Map<String, WebConfig> mMap;

    public ConfigRegister() {
        mMap = new HashMap<>();
        mMap.put("default", new com.raltanix.service.webserver.WebsiteRegistrar());
    }

    @Override
    public void onRegister(Context context, String configName, Register sink) {
        // A name not in the map falls back to the "default" entry, and so does null, since a
        // HashMap lookup of null finds nothing here; as the map holds only that entry, it is the
        // one always used.
        WebConfig registrar = mMap.get(configName);
        if (registrar == null) {
            registrar = mMap.get("default");
        }

        if (registrar != null) {
            Delegate collector = Delegate.newInstance();
            registrar.onConfig(context, collector);
            List<Website> siteEntries = collector.getWebsites();
            if (siteEntries != null && !siteEntries.isEmpty()) {
                for (Website siteEntry : siteEntries) {
                    sink.addAdapter(siteEntry);
                }
            }
            collector.getMultipart();

            // The sink receives null for multipart on every call, whatever the delegate collected.
            sink.setMultipart(null);
        }
    }
}
