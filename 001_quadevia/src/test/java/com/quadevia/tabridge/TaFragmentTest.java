package com.quadevia.tabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.reactnative.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class TaFragmentTest {

    @Test
    public void launchPropsReachRunApplication() {
        JsBridge.reset();
        ActivityController<TaActivity> controller = Robolectric.buildActivity(TaActivity.class, new Intent()).setup();
        Bundle build = new Bundle();
        build.putString("appVersionName", "1.0");
        TaFragment fragment = new TaFragment().setBuildProps(build);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(JsBridge.pump(() -> !JsBridge.calls.isEmpty(), 10_000));
        System.out.println(JsBridge.calls);
        assertEquals("runApplication", JsBridge.calls.get(0).method);
    }
}
