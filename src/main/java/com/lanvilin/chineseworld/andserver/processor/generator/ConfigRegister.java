package com.lanvilin.chineseworld.andserver.processor.generator;

import registration.RegisterListener;
import registration.RegistrationSink;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import website.SiteEntry;
import siteconfig.SiteCollector;
import siteconfig.SiteRegistrar;

public final class ConfigRegister implements RegisterListener {

    private Map<String, SiteRegistrar> mMap;

    public ConfigRegister() {
        mMap = new HashMap<>();
        mMap.put("default", new com.raltanix.service.webserver.WebsiteRegistrar());
    }

    @Override
    public void onRegister(Context context, String configName, RegistrationSink sink) {
        SiteRegistrar registrar = mMap.get(configName);
        if (registrar == null) {
            registrar = mMap.get("default");
        }

        if (registrar != null) {
            SiteCollector collector = siteconfig.SiteCollector.create();
            registrar.configure(context, collector);
            List<SiteEntry> siteEntries = collector.getEntries();
            if (siteEntries != null && !siteEntries.isEmpty()) {
                for (SiteEntry siteEntry : siteEntries) {
                    sink.addEntry(siteEntry);
                }
            }
            collector.finish();

            sink.setOptions(null);
        }
    }
}
