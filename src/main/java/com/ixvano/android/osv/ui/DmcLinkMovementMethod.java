/*
 * Intercepts taps on URL spans in a TextView and hands the tapped URL to a registered listener
 * instead of letting LinkMovementMethod open it. All other touches keep the default behaviour.
 */
package com.ixvano.android.osv.ui;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * リンクのタップをブラウザで開かず、リスナーに渡す MovementMethod。
 */
public class DmcLinkMovementMethod extends LinkMovementMethod {

    /** リンクタップのリスナー */
    public interface OnUrlClickListener {
        void onUrlClick(TextView widget, Uri url);
    }

    private OnUrlClickListener mListener;

    /**
     * Returns a new instance on every call, so each TextView can have its own listener.
     */
    public static DmcLinkMovementMethod getInstance() {
        return new DmcLinkMovementMethod();
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the finger lift is intercepted. Down and move events keep the default link
        // highlighting.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // Converts view coordinates to layout coordinates by removing the padding and adding the
        // scroll, so a tap on scrolled text maps to the right character.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        // When several spans cover the offset, only the first is reported.
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length == 0) {
            return super.onTouchEvent(widget, buffer, event);
        }
        if (mListener != null) {
            mListener.onUrlClick(widget, Uri.parse(links[0].getURL()));
        }
        // The tap is consumed even with no listener set, so in that case the link does nothing.
        return true;
    }
}
