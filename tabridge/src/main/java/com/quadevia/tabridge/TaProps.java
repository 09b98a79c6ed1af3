/*
 * Builds launch props for the React Native app. getProps lays optional props over build props,
 * then writes device values on top. getPropsFromIntent adds one url prop from the launching intent
 * when intentNotEmpty accepts it. That is the case when the data host is a universalLinks host, a
 * path extra is non-empty, or both machine and pSetup are non-empty. The url is then the link
 * itself, or a schema URL built from all extras. The setters must run before any getter reads the
 * bundles.
 */
package com.quadevia.tabridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.quadevia.tabridge.utils.TaUtils;

import java.util.Arrays;

class TaProps {
    private static final String TAG = "TA_INTENT_UTILS";
    private final Context mContext;
    private Bundle buildProps;
    private Bundle optionalProps;

    public TaProps(Context context) {
        this.mContext = context;
    }

    /**
     * props is rebuilt on each call, and putAll adds only to that new bundle, so buildProps and
     * optionalProps stay unchanged.
     */
    public Bundle getPropsFromIntent(Intent intent) throws Exception {
        Bundle props = getProps();
        Bundle intentProps = new Bundle();

        if ( intentNotEmpty(intent) ) {
            intentProps = getBundleFromIntent(intent);
            props.putAll(intentProps);      // overwrite buildProps with incoming intent properties
        }

        if ( !arePropsValid(intentProps) ) {
        }

        return props;
    }

    public boolean arePropsValid(Bundle intentBundle) {
        boolean buildPropsEmpty = this.buildProps.isEmpty();
        boolean optionalPropsEmpty = this.optionalProps.isEmpty();
        boolean intentPropsEmpty = intentBundle.isEmpty();

        return buildPropsEmpty || intentPropsEmpty;
    }

    public String getVersionName() {
        return getProps().getString("appVersionName");
    }

    /**
     * Splits on commas without trimming. For example, "x,y" gives two hosts, while "x, y" gives "
     * y", which never matches a host.
     */
    public String[] getUniversalLinks() {
        String universalLinks = getProps().getString(TaConstants.TA_UNIVERSAL_LINKS);
        if ( universalLinks != null )
            return universalLinks.split(",");
        else
            return new String[]{};
    }

    public String getUrlSchema() {
        return getProps().getString(TaConstants.TA_URL_SCHEMA);
    }

    /**
     * Checks run in the same order as getBundleFromIntent, so an intent accepted here produces a
     * url there.
     */
    public boolean intentNotEmpty(Intent intent) {
        boolean isEmpty = true;

        if (intent != null) {
            Uri universalLink = intent.getData();

            // check if a universal link is here
            if (universalLink != null && Arrays.asList(getUniversalLinks()).contains(universalLink.getHost())) {
                isEmpty = false;
            } else if ( intent.getExtras() != null ) {
                // if it's opened as androidUrlSchema
                Bundle extras = intent.getExtras();
                // A non-empty path is enough even without machine or pSetup. An empty path falls
                // through to the machine and pSetup check.
                if (extras.containsKey(TaConstants.TA_PATH) && !extras.getString(TaConstants.TA_PATH).isEmpty()) {
                    isEmpty = false;
                } else {
                    // The intent stays empty unless both keys are present and non-empty. For
                    // example, machine "m" with no pSetup still counts as empty.
                    isEmpty = !extras.containsKey(TaConstants.TA_MACHINE) || extras.getString(TaConstants.TA_MACHINE, "").isEmpty() ||
                            !extras.containsKey(TaConstants.TA_PSETUP) || extras.getString(TaConstants.TA_PSETUP, "").isEmpty();
                }
            }
        }

        Log.d(TAG, "intent is empty: " + isEmpty);
        return  !isEmpty;
    }

    public void setBuildProps(Bundle buildProps) {
        this.buildProps = buildProps;
    }

    public void setOptionalProps(Bundle optionalProps) {
        this.optionalProps = optionalProps;
    }

    // private methods

    private Bundle getProps() {
        Bundle props = new Bundle();
        // initial properties are set from build properties
        if ( buildProps != null ) {
            props.putAll(buildProps);
        }

        // optional properties overwrite build properties
        if ( optionalProps != null ) {
            props.putAll(optionalProps);
        }

        // set device dependent properties
        try {
            // Written last, so these values replace any build or optional prop with the same key.
            // If one lookup throws, the values written before it are kept.
            props.putDouble(TaConstants.TA_DPI, TaUtils.getDensityDpi(this.mContext));
            props.putBoolean(TaConstants.TA_IS_KINDLE, TaUtils.isKindle());
            props.putBoolean(TaConstants.TA_IS_HUAWEI, TaUtils.isHuawei());
            props.putString(TaConstants.TA_WEB_PACKAGE, TaUtils.getSystemWebView(this.mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return props;
    }

    private Bundle getBundleFromIntent(Intent intent) {
        Bundle bundle = new Bundle();
        if (intent != null) {
            Uri universalLink = intent.getData();
            if (universalLink != null && Arrays.asList(getUniversalLinks()).contains(universalLink.getHost())) {
                // universal links
                bundle.putString(TaConstants.TA_URL, universalLink.toString());
            } else if ( intent.getExtras() != null && intent.getExtras().size() > 0)  {
                // androidUrlSchema
                Bundle extras = intent.getExtras();
                String path = extras.getString(TaConstants.TA_PATH, "load");
                StringBuilder url = new StringBuilder( getUrlSchema() + "://" + path + "/?");
                // merge all parameters to one url
                for (String key : extras.keySet()) {
                    if ( !excludeKey(key)) {
                        // Values are converted to strings and URL-encoded, so a space becomes %20,
                        // while keys are appended unencoded.
                        url.append(key).append("=").append(Uri.encode(String.valueOf(extras.get(key)))).append("&");
                    }
                }
                bundle.putString(TaConstants.TA_URL, url.toString());
            }
        }

        return bundle;
    }

    private boolean excludeKey(String key) {
        // Extras whose keys start with these prefixes are left out of the built URL.
        return key.startsWith("org.chromium") || key.startsWith("android.intent") || key.startsWith("com.android.browser");
    }
}
