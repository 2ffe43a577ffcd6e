/*
 * Watches the web view's vertical scroll and switches between two states. It calls the host
 * activity to hide its top once scrolled past 1200 pixels, and to show it again only when back
 * above 200.
 */
package com.calrolia.forums;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomizedWebView extends WebView {
    public final int SCROLL_THRESHOLD = 200;
    public static final int STATE_SHOW_TOP = 0;
    public static final int STATE_HIDE_TOP = 1;
    
    protected int state = STATE_SHOW_TOP;
    protected ZionForums parent = null;
    
    public CustomizedWebView(Context context) {
        super(context);
        parent = (ZionForums)context;
    }
    public CustomizedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parent = (ZionForums)context;
    }
    
    @Override
    protected void onScrollChanged (int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The gap between thresholds stops flicker, and checking state fires each callback once
        // per change. Example: at t=1300 the top hides, at t=500 it stays hidden, and at t=150 it
        // shows again.
        if(t > SCROLL_THRESHOLD * 6 && state == STATE_SHOW_TOP) {
            // state change: hide top
            state = STATE_HIDE_TOP;
            parent.onWebViewHideTop();
        } else if(t < SCROLL_THRESHOLD && state == STATE_HIDE_TOP) {
            // state change: show top
            state = STATE_SHOW_TOP;
            parent.onWebViewShowTop();
        }
    }
    
    public int getState() {
    	return state;
    }
}
