// Stand-in for the Cocos2d-x engine's video view (org.cocos2dx.lib): a plain view that reports
// video events to its listener as the engine's player does.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxVideoView extends View {
    public interface OnVideoEventListener {
        void onVideoEvent(int tag, int event);
    }

    private final int mViewTag;
    private OnVideoEventListener mOnVideoEventListener;

    public Cocos2dxVideoView(Context context, int tag) {
        super(context);
        mViewTag = tag;
    }

    public void setVideoViewEventListener(OnVideoEventListener listener) {
        mOnVideoEventListener = listener;
    }

    /** What the engine's player does when playback reaches an event (3 = completed). */
    public void sendEvent(int event) {
        if (mOnVideoEventListener != null) {
            mOnVideoEventListener.onVideoEvent(mViewTag, event);
        }
    }
}
