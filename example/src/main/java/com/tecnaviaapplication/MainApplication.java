/*
 * Gives TaApplication the FileProvider authority, which is the application id plus ".provider".
 */
package com.tecnaviaapplication;

import com.quadevia.tabridge.TaApplication;

public class MainApplication extends TaApplication {

    @Override
    public String getFileProviderAuthority() {
        return BuildConfig.APPLICATION_ID + ".provider";
    }
}
