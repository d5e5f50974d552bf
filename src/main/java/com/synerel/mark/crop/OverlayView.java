/*
 * Wraps uCrop's overlay so a screen can use it directly. The constructor turns on freestyle mode
 * so the rectangle can be dragged and resized. processStyledAttributes styles the view from the
 * attrs kept at construction. The single-method ChangeListener, which Kotlin can take as a lambda,
 * is adapted to uCrop's two-method listener.
 */
package com.synerel.mark.crop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.luck.picture.lib.R;
import com.yalantis.ucrop.callback.OverlayViewChangeListener;

/**
 * uCrop's overlay, with a rectangle that the user can move and resize from the start, styled from
 * its own layout attributes, and a listener that takes a lambda.
 */
public class OverlayView extends com.yalantis.ucrop.view.OverlayView {
    private final AttributeSet attrs;
    private float targetAspectRatio;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        setFreestyleCropMode(FREESTYLE_CROP_MODE_ENABLE);
    }

    /** Called with the rectangle, in this view's pixels, whenever it changes. */
    public interface ChangeListener {
        void onCropRectUpdated(RectF cropRect);
    }

    public void setOverlayViewChangeListener(ChangeListener listener) {
        setOverlayViewChangeListener(new OverlayViewChangeListener() {
            @Override
            public void onCropRectUpdated(RectF cropRect) {
                listener.onCropRectUpdated(cropRect);
            }

            // postTranslate is left empty, so only rectangle updates reach the listener.
            @Override
            public void postTranslate(float deltaX, float deltaY) {
            }
        });
    }

    /** Applies the ucrop_* attributes that the layout gives this view. */
    public void processStyledAttributes() {
        // The TypedArray is recycled once it has been read, as Android requires for
        // obtainStyledAttributes.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ucrop_UCropView);
        processStyledAttributes(a);
        a.recycle();
    }

    public float getTargetAspectRatio() {
        return targetAspectRatio;
    }

    @Override
    public void setTargetAspectRatio(float targetAspectRatio) {
        // The value is also kept here, so getTargetAspectRatio can return it.
        this.targetAspectRatio = targetAspectRatio;
        super.setTargetAspectRatio(targetAspectRatio);
    }
}
