// Stand-in for the Neshan map SDK's MapView (the SDK is not served by any registry reached here).
// It draws no map, only one plain colour; it holds the camera target, which a drag or moveCamera
// moves, firing the move-start and then the move-finished listener.
package org.neshan.mapsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.neshan.common.model.LatLng;

public class MapView extends View {
    public interface OnCameraMoveStartListener {
        void onCameraMoveStart(int reason);
    }

    public interface OnCameraMoveFinishedListener {
        void onCameraMoveFinished(int reason);
    }

    private static final int REASON_GESTURE = 1, REASON_API = 3;
    // Degrees the camera moves for one pixel of drag.
    private static final double DEGREES_PER_PIXEL = 0.0001;

    private LatLng target = new LatLng(35.6997, 51.3380); // Tehran
    private OnCameraMoveStartListener startListener;
    private OnCameraMoveFinishedListener finishedListener;
    private float lastX, lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFC8E6C9);
    }

    public LatLng getCameraTargetPosition() {
        return target;
    }

    /**
     * The duration is ignored here: the target changes at once and both listeners fire before this
     * returns, whereas the SDK moves the camera over the duration.
     */
    public void moveCamera(LatLng position, float duration) {
        moveStarted(REASON_API);
        target = position;
        moveFinished(REASON_API);
    }

    public void setOnCameraMoveStartListener(OnCameraMoveStartListener listener) {
        startListener = listener;
    }

    public void setOnCameraMoveFinishedListener(OnCameraMoveFinishedListener listener) {
        finishedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    moveStarted(REASON_GESTURE);
                }
                // Dragging the map right or down brings the land to the left or north into the centre.
                target = new LatLng(target.getLatitude() + (event.getY() - lastY) * DEGREES_PER_PIXEL,
                        target.getLongitude() - (event.getX() - lastX) * DEGREES_PER_PIXEL);
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    moveFinished(REASON_GESTURE);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveStarted(int reason) {
        if (startListener != null) startListener.onCameraMoveStart(reason);
    }

    private void moveFinished(int reason) {
        if (finishedListener != null) finishedListener.onCameraMoveFinished(reason);
    }
}
