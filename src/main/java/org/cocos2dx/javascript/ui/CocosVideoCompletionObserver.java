/*
 * Chains a one-shot completion callback onto every visible Cocos2dxVideoView under a root view,
 * while keeping each view's existing event listener working. It reads the listener from a private
 * field by reflection and wraps it in a relay that forwards every event before it runs the
 * callback. The wrap is reinstalled on each global layout pass, so views that appear later are
 * picked up and views that disappear get their original listener back. Calling close() stops the
 * layout tracking and unwraps every view; after that, refresh does nothing.
 */
package org.cocos2dx.javascript.ui;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxVideoView;

/** Adds completion to Cocos2dxVideoView without changing its public API. */
public final class CocosVideoCompletionObserver {
  /**
   * Forwards every event to the wrapped listener first, so the player's own handling always runs
   * before the completion action does.
   */
  static final class VideoCompletionRelay implements Cocos2dxVideoView.OnVideoEventListener {
    private final Cocos2dxVideoView.OnVideoEventListener delegate;
    private Runnable completionAction;

    VideoCompletionRelay(Cocos2dxVideoView.OnVideoEventListener delegate, Runnable completionAction) {
      this.delegate = delegate;
      this.completionAction = completionAction;
    }

    void clearCompletion() {
      completionAction = null;
    }

    @Override
    public void onVideoEvent(int tag, int event) {
      delegate.onVideoEvent(tag, event);
      // The action is copied and cleared before it runs, so a second completion event, or one
      // raised again from inside the action, does not fire it twice.
      if (event == EVENT_COMPLETED && completionAction != null) {
        Runnable action = completionAction;
        completionAction = null;
        action.run();
      }
    }
  }

  // Video event code reported when playback completes.
  private static final int EVENT_COMPLETED = 3;

  private final View root;
  private final Runnable onCompleted;
  private final Field listenerField;
  /**
   * Keyed by instance identity; holds exactly the views currently wrapped, each with the relay
   * installed on it.
   */
  private final Map<Cocos2dxVideoView, VideoCompletionRelay> installed = new IdentityHashMap<>();
  private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::refresh;
  private boolean closed;

  public CocosVideoCompletionObserver(View root, Runnable onCompleted) {
    this.root = root;
    this.onCompleted = onCompleted;
    Field discoveredField = null;
    try {
      // When this lookup fails, listenerField stays null, no layout listener is added, and the
      // observer never wraps anything.
      discoveredField = Cocos2dxVideoView.class.getDeclaredField("mOnVideoEventListener");
      discoveredField.setAccessible(true);
    } catch (ReflectiveOperationException | SecurityException e) {
      Log.w("CocosVideoCompletion", "Cannot observe Cocos video events", e);
    }
    listenerField = discoveredField;

    if (listenerField != null) {
      root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
      // The first pass runs at once, so videos already laid out are wrapped without waiting for
      // the next layout.
      refresh();
    }
  }

  private static void collectVisibleVideos(View view, Set<Cocos2dxVideoView> videos) {
    // Stops at any view that is not VISIBLE, so videos inside an invisible or gone parent are left
    // out too.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof Cocos2dxVideoView) {
      videos.add((Cocos2dxVideoView) view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectVisibleVideos(group.getChildAt(i), videos);
      }
    }
  }

  private void refresh() {
    if (closed) {
      return;
    }

    Set<Cocos2dxVideoView> currentVideos = new HashSet<>();
    collectVisibleVideos(root, currentVideos);

    Iterator<Map.Entry<Cocos2dxVideoView, VideoCompletionRelay>> iterator =
        installed.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Cocos2dxVideoView, VideoCompletionRelay> entry = iterator.next();
      // A wrapped view that is no longer found visible under root gets its own listener back and
      // leaves the map; if it shows again, a later pass wraps it anew.
      if (!currentVideos.contains(entry.getKey())) {
        restore(entry.getKey(), entry.getValue());
        iterator.remove();
      }
    }

    for (Cocos2dxVideoView videoView : currentVideos) {
      if (installed.containsKey(videoView)) {
        continue;
      }
      try {
        Cocos2dxVideoView.OnVideoEventListener existing =
            (Cocos2dxVideoView.OnVideoEventListener) listenerField.get(videoView);
        // A view with no listener yet is skipped without being recorded, so a later layout pass
        // tries it again.
        if (existing == null) {
          continue;
        }
        VideoCompletionRelay relay = new VideoCompletionRelay(existing, onCompleted);
        videoView.setVideoViewEventListener(relay);
        installed.put(videoView, relay);
      } catch (IllegalAccessException e) {
        Log.w("CocosVideoCompletion", "Cannot read Cocos video listener", e);
      }
    }
  }

  private void restore(Cocos2dxVideoView view, VideoCompletionRelay relay) {
    // Clearing first means that a relay which stays installed, because something else replaced it,
    // can no longer fire the callback.
    relay.clearCompletion();
    try {
      // The delegate is put back only while the relay is still the installed listener, so a
      // listener set later by other code is not overwritten.
      if (listenerField.get(view) == relay) {
        view.setVideoViewEventListener(relay.delegate);
      }
    } catch (IllegalAccessException e) {
      Log.w("CocosVideoCompletion", "Cannot restore Cocos video listener", e);
    }
  }

  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    ViewTreeObserver observer = root.getViewTreeObserver();
    // Removing from an observer that is no longer alive throws IllegalStateException.
    if (observer.isAlive()) {
      observer.removeOnGlobalLayoutListener(layoutListener);
    }
    for (Map.Entry<Cocos2dxVideoView, VideoCompletionRelay> entry : installed.entrySet()) {
      restore(entry.getKey(), entry.getValue());
    }
    installed.clear();
  }
}
