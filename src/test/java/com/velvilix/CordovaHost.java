/*
 * Test helper: starts FileEncryption as a Cordova app does. plugin.xml is read with Cordova's own
 * ConfigXmlParser, its <feature> entries go to a real PluginManager, and exec() makes the call that
 * Cordova's JavaScript bridge makes. The one stand-in is this web view: no WebView runs JavaScript
 * under Robolectric, so it hands out a real CordovaResourceApi and keeps the PluginResults it is sent.
 */
package com.velvilix;

import android.util.Xml;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

class CordovaHost extends CordovaWebViewImpl {

    /**
     * Every result the plug-in sends, in arrival order; exec relies on this order to find the
     * result of its own call.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private final PluginManager pluginManager;
    private final CordovaResourceApi resourceApi;

    CordovaHost() throws Exception {
        super(null);
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        // Only the feature entries parsed from plugin.xml are registered, so an action name that
        // is missing there cannot reach the plug-in.
        pluginManager = new PluginManager(this, null, parser.getPluginEntries());
        resourceApi = new CordovaResourceApi(RuntimeEnvironment.getApplication(), pluginManager);
    }

    /**
     * Calls the action as cordova.exec(ok, fail, "FileEncryption", action, args) does; returns its first result.
     * Fails when an exception escaped the plug-in: Cordova only logs it.
     */
    PluginResult exec(String action, Object... args) {
        // The count taken before the call is the index where this call's first result will land:
        // after two earlier results it is 2. It also makes each callback id unique.
        int sent = results.size();
        pluginManager.exec("FileEncryption", action, "FileEncryption" + sent, new JSONArray(Arrays.asList(args)).toString());
        // Every item logged under this tag is scanned, not only those from this call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginManager"))
            if (item.msg.startsWith("Uncaught exception")) throw new AssertionError(item.msg, item.throwable);
        // If the plug-in sent nothing, this get throws IndexOutOfBoundsException instead of
        // returning null.
        return results.get(sent);
    }

    @Override
    public CordovaResourceApi getResourceApi() {
        return resourceApi;
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        // The callback id is ignored; results are matched by position alone.
        results.add(result);
    }
}
