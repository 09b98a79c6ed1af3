/*
 * Gives the tests a fixed FileProvider authority through the TaApplication override.
 */
package com.quadevia.tabridge;

/** The host app's part in the tests. */
public class TestApplication extends TaApplication {
    @Override
    public String getFileProviderAuthority() {
        return "com.tecnaviaapplication.provider";
    }
}
