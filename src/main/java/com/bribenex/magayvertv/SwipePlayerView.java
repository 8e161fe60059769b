/*
 * A player view that reports a quick rightward swipe starting in the left 45% of the screen to a
 * listener. Each touch event goes first to a GestureDetector and then to the normal PlayerView
 * dispatch, so the player's own touch handling still runs whether or not a swipe is detected.
 */
package com.bribenex.magayvertv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.media3.ui.PlayerView;

/** Reconhece um deslizamento rápido para a direita iniciado na parte esquerda do player. */
public class SwipePlayerView extends PlayerView {

    public interface SwipeListener { void onRightSwipe(); }

    /**
     * Field initializers run after the superclass constructor, so getContext() is already set when
     * createDetector runs.
     */
    private final GestureDetector detector = createDetector();
    private SwipeListener listener;

    public SwipePlayerView(Context context) { super(context); }

    public SwipePlayerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public SwipePlayerView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setSwipeListener(SwipeListener newListener) { listener = newListener; }

    private GestureDetector createDetector() {
        return new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return false; }
            @Override public boolean onFling(MotionEvent start, MotionEvent end, float vx, float vy) {
                // A swipe needs a positive dx of more than 1.5 times |dy|: dx 300 with dy 150
                // passes because 300 > 225. It also needs a horizontal speed above 900 px/s and a
                // start point left of 0.45 times the root view width, using raw screen
                // coordinates.
                if (start == null || end == null || listener == null) return false; float dx = end.getRawX() - start.getRawX(), dy = end.getRawY() - start.getRawY(); boolean horizontal = dx > 0 && dx > Math.abs(dy) * 1.5f, fast = Math.abs(vx) > 900, left = start.getRawX() < getRootView().getWidth() * 0.45f;
                if (horizontal && fast && left) { listener.onRightSwipe(); return true; } return false;
            }
        });
    }

    /**
     * The detector's return value is ignored, so a recognized swipe does not stop the event from
     * reaching the player.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) { detector.onTouchEvent(event); return super.dispatchTouchEvent(event); }
}
