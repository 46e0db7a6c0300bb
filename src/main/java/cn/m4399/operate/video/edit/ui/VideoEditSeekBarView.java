/*
 * Draws a trim bar and turns touches on it into start, end and play positions. setRange resets the
 * positions, and setPath fills the frame strip off the main thread. onDraw paints everything from
 * the current fields. onTouchEvent picks what a touch drags and passes each x to moveTo, which
 * clamps it, updates the fields and notifies the listener. toX and toPosition convert between
 * positions and pixels over the track, which is inset by one handle width at each side.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.ResUtils;

/**
 * Trim bar of the video editor: a strip of frames from the video, a start and an end handle kept
 * at least minSpan apart, and a play marker between them. Positions are in milliseconds.
 */
public class VideoEditSeekBarView extends View {
    private static final int FRAME_COUNT = 8;
    private static final int DRAG_NONE = 0, DRAG_START = 1, DRAG_END = 2, DRAG_PLAY = 3;

    public interface OnChangedListener {
        void onChanged(int position, boolean fromUser);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Written by setPath's background task and read by onDraw; a null slot is drawn as a grey
     * placeholder.
     */
    private final Bitmap[] frames = new Bitmap[FRAME_COUNT];
    private final int handleWidth = ResUtils.dpToPx(12);
    private OnChangedListener listener;
    private int min, max, minSpan;
    private int start, end, play;
    /**
     * Record whether a handle has left its end of the range; setRange clears them.
     */
    private boolean startMoved, endMoved;
    private int dragging = DRAG_NONE;

    public VideoEditSeekBarView(Context context) {
        super(context);
    }

    public VideoEditSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the frame strip from the video in the background.
     */
    public void setPath(final String path) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    long duration = Long.parseLong(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    for (int i = 0; i < FRAME_COUNT; i++) {
                        // getFrameAtTime takes microseconds, hence the factor of 1000; duration is
                        // a long, so the product does not overflow int. For 16000 ms, frame i is
                        // taken at i×2,000,000 µs.
                        frames[i] = retriever.getFrameAtTime(duration * 1000 * i / FRAME_COUNT);
                    }
                } catch (Exception e) {
                    // Any failure leaves the remaining slots null, which onDraw shows as
                    // placeholders.
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Runs on the UI thread, so the strip is repainted with the new frames.
                invalidate();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Puts both handles at the ends of the range and the marker at its start.
     */
    public void setRange(int min, int max, int minSpan) {
        this.min = min;
        this.max = max;
        this.minSpan = minSpan;
        start = play = min;
        end = max;
        startMoved = endMoved = false;
        invalidate();
    }

    public int getStartPosition() {
        return start;
    }

    public int getEndPosition() {
        return end;
    }

    public int getPlayPosition() {
        return play;
    }

    public void setPlayPosition(int position) {
        // Clamped to the current selection and reported with fromUser false.
        play = Math.max(start, Math.min(end, position));
        invalidate();
        if (listener != null) {
            listener.onChanged(play, false);
        }
    }

    public boolean isStartMoved() {
        return startMoved;
    }

    public boolean isEndMoved() {
        return endMoved;
    }

    private float toX(int position) {
        // At least 1, so an unset or empty range does not divide by zero.
        int span = Math.max(1, max - min);
        // Example: width 330, handleWidth 30, range 0..9000 and position 3000 give 30 + 270 × 3000
        // / 9000 = 120.
        return handleWidth + (getWidth() - 2f * handleWidth) * (position - min) / span;
    }

    private int toPosition(float x) {
        float track = Math.max(1f, getWidth() - 2f * handleWidth);
        // Clamped to 0..1, so a touch over a handle or outside the track maps to min or max; x =
        // 120 in the example above gives ratio 1/3 and position 3000.
        float ratio = Math.max(0f, Math.min(1f, (x - handleWidth) / track));
        return min + Math.round(ratio * (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float frameWidth = (w - 2f * handleWidth) / FRAME_COUNT;
        for (int i = 0; i < FRAME_COUNT; i++) {
            float left = handleWidth + i * frameWidth;
            if (frames[i] != null) {
                canvas.drawBitmap(frames[i], null, new Rect((int) left, 0, (int) (left + frameWidth), h), paint);
            } else {
                paint.setColor(i % 2 == 0 ? Color.DKGRAY : Color.GRAY);
                canvas.drawRect(left, 0, left + frameWidth, h, paint);
            }
        }
        float sx = toX(start), ex = toX(end);
        paint.setColor(0x99000000);
        canvas.drawRect(handleWidth, 0, sx, h, paint);
        canvas.drawRect(ex, 0, w - handleWidth, h, paint);
        paint.setColor(0xFF27C089);
        // The start handle sits left of sx and the end handle right of ex, so both lie outside the
        // selection.
        canvas.drawRect(sx - handleWidth, 0, sx, h, paint);
        canvas.drawRect(ex, 0, ex + handleWidth, h, paint);
        paint.setColor(Color.WHITE);
        float px = toX(play);
        canvas.drawRect(px - 2, 0, px + 2, h, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (max <= min) {
            // Returning false before a range is set lets the touch pass on to other views.
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The start handle's centre is half a handle width left of sx, and a touch within
                // one handle width of it grabs the start. The start is tested first, so it wins
                // when both handles are near the touch.
                if (Math.abs(x - (toX(start) - handleWidth / 2f)) <= handleWidth) {
                    dragging = DRAG_START;
                } else if (Math.abs(x - (toX(end) + handleWidth / 2f)) <= handleWidth) {
                    dragging = DRAG_END;
                } else {
                    // A touch away from both handles moves the play marker.
                    dragging = DRAG_PLAY;
                }
                moveTo(x);
                // Consuming ACTION_DOWN is what makes the view receive the following MOVE and UP
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = DRAG_NONE;
                return true;
            default:
                return false;
        }
    }

    private void moveTo(float x) {
        int position = toPosition(x);
        if (dragging == DRAG_START) {
            // Start stays at least minSpan before end: with end 10000 and minSpan 1000, dragging
            // to 9500 leaves start at 9000.
            start = Math.min(position, end - minSpan);
            startMoved = start != min;
            position = start;
        } else if (dragging == DRAG_END) {
            end = Math.max(position, start + minSpan);
            endMoved = end != max;
            position = end;
        } else {
            position = Math.max(start, Math.min(end, position));
        }
        // The marker follows whichever handle is being dragged, so the listener receives that
        // handle's position with fromUser true.
        play = position;
        invalidate();
        if (listener != null) {
            listener.onChanged(position, true);
        }
    }
}
