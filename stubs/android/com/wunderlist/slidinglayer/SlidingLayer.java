/*
 * Stand-in for the wunderlist SlidingLayer library (not served on any reachable registry): a
 * FrameLayout that is hidden while closed and shown while opened, with a shadow along its edge,
 * telling its OnInteractListener as it opens and closes. It changes state at once, not by sliding.
 */
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.wunderlist.slidinglayer.transformer.LayerTransformer;

public class SlidingLayer extends FrameLayout {

    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;

    public interface OnInteractListener {
        void onOpen();
        void onShowPreview();
        void onClose();
        void onOpened();
        void onPreviewShowed();
        void onClosed();
    }

    private boolean opened;
    private boolean changeStateOnTap = true;
    private int stickTo;
    private int shadowSize;
    private Drawable shadowDrawable;
    private LayerTransformer layerTransformer;
    private OnInteractListener onInteractListener;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
        setWillNotDraw(false);
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnimation) {
        if (onInteractListener != null) {
            onInteractListener.onOpen();
        }
        setState(true);
        if (onInteractListener != null) {
            onInteractListener.onOpened();
        }
    }

    public void closeLayer(boolean smoothAnimation) {
        if (onInteractListener != null) {
            onInteractListener.onClose();
        }
        setState(false);
        if (onInteractListener != null) {
            onInteractListener.onClosed();
        }
    }

    private void setState(boolean open) {
        opened = open;
        if (layerTransformer != null) {
            layerTransformer.transform(this, open ? 1f : 0f);
        }
        setVisibility(open ? VISIBLE : INVISIBLE);
    }

    public void setShadowSizeRes(int resId) {
        shadowSize = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /** The edge of its parent that the layer keeps to; its shadow falls on its other side. */
    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public void setLayerTransformer(LayerTransformer layerTransformer) {
        this.layerTransformer = layerTransformer;
    }

    public void setChangeStateOnTap(boolean changeStateOnTap) {
        this.changeStateOnTap = changeStateOnTap;
    }

    public void setOnInteractListener(OnInteractListener onInteractListener) {
        this.onInteractListener = onInteractListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (changeStateOnTap && event.getAction() == MotionEvent.ACTION_UP) {
            if (opened) {
                closeLayer(true);
            } else {
                openLayer(true);
            }
            return true;
        }
        // An opened layer keeps touches from the views beneath it.
        return opened || super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadowDrawable != null && shadowSize > 0) {
            int left = stickTo == STICK_TO_RIGHT ? 0 : getWidth() - shadowSize;
            shadowDrawable.setBounds(left, 0, left + shadowSize, getHeight());
            shadowDrawable.draw(canvas);
        }
    }
}
