/*
 * Replaces Exigua's static native calls so the game runs without its native library. Each call is
 * appended, in call order, to a static list that tests read and clear() empties.
 */
package com.dramevel.exigua;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

// Test shadow: records what Exigua sends to the C++ game (libcocos2dcpp is not loaded here).
@Implements(Exigua.class)
public class ShadowExigua extends ShadowActivity {
    static final List<String> purchases = new ArrayList<>();
    static final List<Integer> orientations = new ArrayList<>();
    static final List<String[]> prePurchaseUpdates = new ArrayList<>();

    static void clear() {
        purchases.clear();
        orientations.clear();
        prePurchaseUpdates.clear();
    }

    @Implementation
    protected static void tonativepurchase(String strItemKey, int purchasestate) {
        // Recorded as "key/state", so a failure with an empty key reads "/7".
        purchases.add(strItemKey + "/" + purchasestate);
    }

    @Implementation
    protected static void orientationchanged(int orientation) {
        orientations.add(orientation);
    }

    @Implementation
    protected static void tonativeprepurchaseupdate(String[] strInitArray) {
        prePurchaseUpdates.add(strInitArray);
    }
}
