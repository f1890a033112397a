package com.teldetro.pos.license;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Central gate for every menu/action. It uses the single session result together with the per-feature claim inside its payload.
 */
public final class FeatureGate {
    private FeatureGate() { }

    /**
     * Reads only the result cached by LicenseManager.startSession or install, not a fresh
     * validation; returns false until one of them has produced a valid result.
     */
    public static boolean isAllowed(Context context, String feature) {
        return context != null && LicenseManager.hasFeature(context, feature);
    }

    public static boolean require(Context context, String feature) {
        return context != null && LicenseManager.hasFeature(context, feature);
    }

    public static View deniedView(Context context, String feature) {
        TextView view = new TextView(context);
        view.setGravity(android.view.Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        view.setText("กรุณาลงทะเบียนโปรแกรมก่อนใช้งาน");
        view.setTextSize(18);
        return view;
    }
}
