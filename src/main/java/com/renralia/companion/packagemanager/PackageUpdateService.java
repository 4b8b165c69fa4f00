/*
 * Publishes the wearable APKs embedded in phone packages to the watch as data items, one per
 * package path. onHandleIntent runs each request on the IntentService worker thread and dispatches
 * to an install, a full sync against the watch's app list, or a system package broadcast. An
 * install reads the package's metadata and wearable description XML, turns each listed APK into an
 * Asset, and writes status 0 with a fingerprint; an uninstall writes status 1. Compat mode, read
 * from a data item on the local node, decides whether the alternate metadata key also counts.
 * Install, uninstall and the compat-mode read block on await.
 */
package com.renralia.companion.packagemanager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.android.common.api.PendingResult;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.PutDataBuilder;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.appstore.util.PackageUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class PackageUpdateService extends IntentService {

    public PackageUpdateService() {
        super("PackageUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is treated as a package broadcast; actions that handlePackageEvent does
        // not know are ignored.
        if ("com.renralia.companion.INSTALL_PACKAGE".equals(intent.getAction())) {
            String packageName = intent.getStringExtra("package_name");
            installPackage(packageName, isCompatModeEnabled());
        } else if ("com.renralia.companion.SYNC_PACKAGE".equals(intent.getAction())) {
            syncWatchApps(intent);
        } else {
            handlePackageEvent(intent);
        }
    }

    private boolean installPackage(String str, boolean compatMode) {
        boolean uploadStatus = true;
        // This package name is skipped and reported as success.
        if (!"com.google.android.wearable.app".equals(str)) {
            PutDataBuilder putDataBuilder = buildPackageData(str, compatMode);
            // Nothing is sent when no description was built or it holds no APK; that case also
            // returns true, so only a failed put reports false.
            if (putDataBuilder != null && putDataBuilder.getDataMap().getDataMap("wearables").size() > 0) {
                uploadStatus = Wearable.dataApi.putDataItem(WatchApiClient.getClient(), putDataBuilder.asPutDataRequest()).await().getStatus().isSuccess();
            }
        }
        return uploadStatus;
    }

    /**
     * Marks the package as removed by writing status 1 with one empty entry keyed by its name
     * under wearables; it does not check whether the package was ever published.
     */
    private boolean uninstallPackage(String packageToUninstall) {
        PutDataBuilder builder = PutDataBuilder.fromPath(PackagePaths.buildPath(packageToUninstall));
        DataMap dataMap = builder.getDataMap();
        dataMap.putInt("status", 1);
        DataMap wearables = new DataMap();
        dataMap.putDataMap("wearables", wearables);
        wearables.putDataMap(packageToUninstall, new DataMap());
        DataApi.DataResult result = Wearable.dataApi.putDataItem(WatchApiClient.getClient(), builder.asPutDataRequest()).await();
        return result.getStatus().isSuccess();
    }

    // Collects the wearable APKs listed in the package's wearable description XML
    public PutDataBuilder buildPackageData(String packageName, boolean isCompatModeEnabled) {
        PutDataBuilder putDataBuilder;
        PackageManager pm = CompanionApplication.getInstance().getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null || packageInfo.applicationInfo == null || packageInfo.applicationInfo.metaData == null) {
            return null;
        }
        int originalApkResId = packageInfo.applicationInfo.metaData.getInt("com.renralia.fitwear.app");
        int compatApkResId = packageInfo.applicationInfo.metaData.getInt("com.google.android.wearable.beta.app");
        // Bundle.getInt returns 0 for a missing key, so 0 means absent. Publishing needs the
        // primary key, or the compat key while compat mode is on, and if both are set the primary
        // one wins. Example: primary 0, compat set and compat mode off returns null; with compat
        // mode on, the compat XML is used.
        if (originalApkResId == 0 && (compatApkResId == 0 || !isCompatModeEnabled)) {
            return null;
        }
        if (originalApkResId == 0) {
            originalApkResId = compatApkResId;
        }
        Resources resources;
        try {
            resources = pm.getResourcesForApplication(packageInfo.applicationInfo);
            if (resources == null) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        XmlResourceParser xmlResourceParser;
        try {
            xmlResourceParser = resources.getXml(originalApkResId);
        } catch (Exception e1) {
            return null;
        }
        String path = null;
        String rawPathResId = null;
        String originalPackageName = null;
        String element = null;
        String wearableAppPackageName = null;
        int eventValue = 0;
        // This is the same path uninstallPackage writes for the package, so install and uninstall
        // replace the same item.
        putDataBuilder = PutDataBuilder.fromPath(PackagePaths.buildPath(packageName));
        putDataBuilder.getDataMap().putInt("status", 0);
        putDataBuilder.getDataMap().putString("fingerprint", computeFingerprint(packageInfo));
        DataMap wearables = new DataMap();
        putDataBuilder.getDataMap().putDataMap("wearables", wearables);
        while (true) {
            try {
                // Event codes are the XmlPullParser constants: 1 end of document, 2 start tag, 3
                // end tag, 4 text. Reaching the end returns the builder even if no APK was added.
                if (xmlResourceParser.next() == 1) {
                    return putDataBuilder;
                }
                eventValue = xmlResourceParser.getEventType();
                if (eventValue == 2) {
                    element = xmlResourceParser.getName();
                    if ("wearableApp".equals(element)) {
                        for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                            if ("package".equals(xmlResourceParser.getAttributeName(i))) {
                                wearableAppPackageName = xmlResourceParser.getAttributeValue(i);
                            }
                        }
                        if (wearableAppPackageName == null) {
                            // The exception is caught below and logged, and parsing goes on; the
                            // name found here is not used when the asset is stored.
                            throw new XmlPullParserException("in the tag \"wearableApp\" not find the \"package\"");
                        }
                    }
                }
            } catch (XmlPullParserException e1) {
                // Parse and read errors are only logged and do not end the loop.
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Text is attributed to the most recent start tag, so the content of a path,
            // rawPathResId or originalPackageName element is captured by its name.
            if (eventValue == 4 && element != null) {
                if ("path".equals(element)) {
                    path = xmlResourceParser.getText();
                } else if ("rawPathResId".equals(element)) {
                    rawPathResId = xmlResourceParser.getText();
                } else if ("originalPackageName".equals(element)) {
                    originalPackageName = xmlResourceParser.getText();
                }
            }
            // Any end tag triggers an attempt. path takes priority over rawPathResId, and only the
            // value used is cleared, so each captured value yields at most one asset;
            // originalPackageName is kept for later entries.
            if (eventValue == 3) {
                Asset asset;
                if (path != null) {
                    try {
                        AssetFileSource source = new AssetFileSource(resources, path);
                        asset = Asset.createFromFd(source.getDescriptor());
                    } catch (IOException e) {
                        asset = null;
                        e.printStackTrace();
                    }

                    path = null;
                } else if (rawPathResId != null) {
                    try {
                        // The raw resource is looked up in originalPackageName when one was given,
                        // else in the host package.
                        RawResourceSource source = new RawResourceSource(resources, packageName, originalPackageName, rawPathResId);
                        asset = Asset.createFromFd(source.getDescriptor());
                    } catch (IOException e) {
                        asset = null;
                        e.printStackTrace();
                    }

                    rawPathResId = null;
                } else {
                    asset = null;
                }
                if (asset != null) {
                    DataMap appData = new DataMap();
                    appData.putAsset("apk", asset);
                    // Each asset is stored under the host package name, so a later APK in the same
                    // XML replaces an earlier one in the map.
                    wearables.putDataMap(packageName, appData);
                }
            }
        }
    }


    private String computeFingerprint(PackageInfo packageInfo) {
        // Changes whenever the version or the update time changes, so an updated app yields a
        // different item; versionCode 3 with lastUpdateTime 5000 gives "3|5000".
        return String.format("%d|%d", packageInfo.versionCode, packageInfo.lastUpdateTime);
    }

    /**
     * Works in two passes: each non-system phone package with wearable metadata is published
     * again, then each name in the watch's colon-separated list that is not among them is
     * uninstalled. Example: watch list "a:b", with only a qualifying on the phone, re-sends a and
     * uninstalls b.
     */
    private void syncWatchApps(Intent intent) {
        String wearableAppList = intent.getStringExtra("watch_app_list");
        boolean isCompatModeEnabled = isCompatModeEnabled();
        Set<String> packageList = PackageUtil.getNonSystemPackages(this.getApplicationContext());
        Set<String> wearablePackageList = new HashSet<>();
        for (String packageName : packageList) {
            if (hasWearableMetadata(packageName, isCompatModeEnabled, this)) {
                wearablePackageList.add(packageName);
            }
        }
        for (String packageName : wearablePackageList) {
            if (!installPackage(packageName, isCompatModeEnabled)) {
                Log.e("WearPackageUpdate", "install failed for package " + packageName);
            }
        }
        if (!TextUtils.isEmpty(wearableAppList)) {
            // Pattern.quote makes the separator match as a literal character.
            for (String wearableApp : wearableAppList.split(Pattern.quote(":"))) {
                if (!wearablePackageList.contains(wearableApp) && !uninstallPackage(wearableApp)) {
                    Log.e("WearPackageUpdate", "uninstallApp failed for package: " + wearableApp);
                }
            }
        }
    }

    private void handlePackageEvent(Intent intent) {
        if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction()) || "android.intent.action.PACKAGE_CHANGED".equals(intent.getAction())) {
            // These broadcasts must carry a package URI; its scheme-specific part is the bare
            // package name.
            installPackage(intent.getData().getSchemeSpecificPart(), isCompatModeEnabled());
        } else if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction()) || "android.intent.action.PACKAGE_FULLY_REMOVED".equals(intent.getAction())) {
            uninstallPackage(intent.getData().getSchemeSpecificPart());
        }
    }

    public static boolean isCompatModeEnabled() {
        // Reads the flag from a wear URI whose authority is this device's node id. Returns false
        // when the node lookup or the item read fails, when no item exists, or when the flag is
        // false.
        NodeApi.GetLocalNodeResult getLocalNodeResult = Wearable.nodeApi.getLocalNode(WatchApiClient.getClient()).await();
        if (!getLocalNodeResult.getStatus().isSuccess()) {
            return false;
        }
        String nodeId = getLocalNodeResult.getNode().getId();
        Uri uri = new Uri.Builder().scheme("wear").authority(nodeId).path("/aw_compat/enable_compat_mode").build();
        DataApi.DataResult dataEventBuffer = Wearable.dataApi.getDataItem(WatchApiClient.getClient(), uri).await();
        return dataEventBuffer.getStatus().isSuccess() && dataEventBuffer.getDataItem() != null && DataItem.fromDataItem(dataEventBuffer.getDataItem()).getDataMap().getBoolean("enable_compat_mode");
    }

    public static PendingResult<DataApi.DataResult> setCompatMode(boolean enableCompatMode) {
        // Does not wait; the caller gets the pending result and may await it.
        PutDataBuilder builder = PutDataBuilder.fromPath("/aw_compat/enable_compat_mode");
        builder.getDataMap().putBoolean("enable_compat_mode", enableCompatMode);
        return Wearable.dataApi.putDataItem(WatchApiClient.getClient(), builder.asPutDataRequest());
    }

    /**
     * Applies the same key rule as buildPackageData without opening resources, so a true result
     * does not guarantee that any APK gets built.
     */
    public static boolean hasWearableMetadata(String packageName, boolean isCompatModeEnabled, Context context) {
        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null || packageInfo.applicationInfo == null || packageInfo.applicationInfo.metaData == null) {
            return false;
        }
        int originalApkResId = packageInfo.applicationInfo.metaData.getInt("com.renralia.fitwear.app");
        int compatApkResId = packageInfo.applicationInfo.metaData.getInt("com.google.android.wearable.beta.app");
        if (originalApkResId != 0 || (compatApkResId != 0 && isCompatModeEnabled)) {
            return true;
        }
        return false;
    }
}
