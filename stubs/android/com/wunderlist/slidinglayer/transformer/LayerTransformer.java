/*
 * Stand-in for the wunderlist SlidingLayer library (not served on any reachable registry): how a
 * layer looks at a point between closed (0) and opened (1).
 */
package com.wunderlist.slidinglayer.transformer;

import android.view.View;

public abstract class LayerTransformer {

    public abstract void transform(View layer, float progress);
}
