/*
 * Registers the web server's handlers with AndServer when it asks for web configuration. onConfig
 * loads the stored runtime settings. It registers nothing when the root path is blank or the root
 * directory has no files. Otherwise it adds one handler per resource kind: a CocosResourceHandler
 * over the remote resource directory and a WebAssetHandler over the bundle root.
 */
package com.raltanix.service.webserver;

import android.content.Context;
import android.util.Log;

import com.yanzhenjie.andserver.framework.config.WebConfig;

import java.io.File;

import app.webserver.ServerPaths;

public class WebsiteRegistrar implements WebConfig {
    private static final String TAG = "WebsiteRegistrar";

    @Override
    public void onConfig(Context context, WebConfig.Delegate registry) {
        RuntimeConfigStore.RuntimeConfig runtimeConfig = new RuntimeConfigStore(context).load();
        if (!runtimeConfig.isValid()) {
            return;
        }
        File rootDirectory = new File(runtimeConfig.rootPath);
        if (!ServerPaths.hasFiles(rootDirectory)) {
            return;
        }
        WebsiteRegistrar.registerWebsites(
                registry,
                rootDirectory,
                runtimeConfig.bundleName,
                ServerPaths.getRemoteResDir(context.getFilesDir())
        );
    }

    /**
     * A null remoteResRoot is passed on as is; CocosResourceHandler then resolves no files, and
     * every claimed request ends as not found.
     */
    static void registerWebsites(WebConfig.Delegate registry, File rootDirectory, String bundleName, File remoteResRoot) {
        Log.i(TAG,
                "Register webserver websites. publicRoot=" + rootDirectory.getAbsolutePath()
                        + ", activeBundle=" + bundleName
                        + ", cocosResourceRoot=" + (remoteResRoot == null ? "null" : remoteResRoot.getAbsolutePath())
                        + ", cocosResourceRootExists=" + (remoteResRoot != null && remoteResRoot.exists())
                        + ", cocosResourceRootDirectory=" + (remoteResRoot != null && remoteResRoot.isDirectory()));
        // Handlers are added in allKinds order, COCOS_RESOURCE first; every kind other than
        // COCOS_RESOURCE gets a WebAssetHandler.
        for (ResourceKind kind : allKinds()) {
            if (kind == ResourceKind.COCOS_RESOURCE) {
                registry.addWebsite(new CocosResourceHandler(remoteResRoot));
                continue;
            }
            registry.addWebsite(new WebAssetHandler(rootDirectory.getAbsolutePath(), bundleName));
        }
    }

    enum ResourceKind {
        COCOS_RESOURCE,
        BUNDLE_STORAGE
    }

    static ResourceKind[] allKinds() {
        return new ResourceKind[]{
                ResourceKind.COCOS_RESOURCE,
                ResourceKind.BUNDLE_STORAGE
        };
    }
}
