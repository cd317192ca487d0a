/*
 * Keeps the zoom, relative to the fitted image, in zoom. Each pinch step scales a copy of the
 * current image matrix around the fingers' focus point. Until enable is called there is no
 * detector, and touches are handled as in a plain ImageView.
 */
package eldano.sinde.baselibrary.base.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for viewing a photo. setAutoScale fits each image whole into the view; enable turns
 * on pinch zoom (between the fitted size and four times it). Taps still reach the click listener.
 */
public class PhotoView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private boolean autoScale = false;
    private ScaleGestureDetector scaleDetector;
    private float zoom = 1f;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoScale() {
        autoScale = true;
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void enable() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The total zoom is clamped: at zoom 3, a factor of 2 gives 4 rather than 6, and
                // at zoom 1.2, a factor of 0.5 gives 1.
                float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                // Back at 1 with auto scale on, the view fits the image again, and whatever pan
                // the matrix held is dropped.
                if (next == 1f && autoScale) {
                    zoom = 1f;
                    setScaleType(ScaleType.FIT_CENTER);
                    return true;
                }
                Matrix matrix = new Matrix(getImageMatrix());
                // A relative factor makes the matrix reach the clamped total; going from zoom 2 to
                // 4 scales by 2.
                float factor = next / zoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                zoom = next;
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
            // While a pinch runs, the events are used up here and do not reach ImageView's own
            // click handling.
            if (scaleDetector.isInProgress()) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
