/*
 * Stand-in for the wunderlist SlidingLayer library's SlideJoyTransformer: the layer grows to its
 * full size and opacity as it opens.
 */
package com.wunderlist.slidinglayer.transformer;

import android.view.View;

public class SlideJoyTransformer extends LayerTransformer {

    @Override
    public void transform(View layer, float progress) {
        layer.setScaleX(0.9f + 0.1f * progress);
        layer.setScaleY(0.9f + 0.1f * progress);
        layer.setAlpha(progress);
    }
}
