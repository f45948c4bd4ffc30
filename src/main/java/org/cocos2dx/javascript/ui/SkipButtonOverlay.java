/*
 * Shows a transparent overlay with a skip image button pinned to the top-right corner of a
 * 1280x720 video area, which is fitted and centred inside the overlay. configure() loads the image
 * from app assets, or draws a default one, and then sets the listener. A tap on the button sends
 * CONFIRM and drops the listener. A tap elsewhere or cancel() sends CANCEL and keeps the listener,
 * so skipping is still possible afterwards. Neither event removes the overlay.
 */
package org.cocos2dx.javascript.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.javascript.ui.CustomDialog.Event;
import org.cocos2dx.javascript.ui.CustomDialog.Listener;

public final class SkipButtonOverlay extends FrameLayout {
  private static final float VIDEO_WIDTH = 1280f;
  private static final float VIDEO_HEIGHT = 720f;
  private static final float MARGIN_RIGHT = 20f;
  private static final float MARGIN_TOP = 10f;

  private final SkipListenerSlot completion = new SkipListenerSlot();
  private final ImageView button;
  /**
   * Width-to-height ratio of the current image, which sets the button width for a 44dp height; it
   * starts as the ratio of the default image.
   */
  private float imageRatio = 100f / 44f;

  public SkipButtonOverlay(Context context) {
    super(context);
    setBackgroundColor(Color.TRANSPARENT);
    setOnClickListener(ignored -> cancel());
    button = new ImageView(context);
    button.setContentDescription("跳过");
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    button.setOnClickListener(ignored -> completion.dispatch(Event.CONFIRM));
    addView(button, new LayoutParams(dp(100), dp(44), Gravity.TOP | Gravity.LEFT));
  }

  public void configure(String imageName, Listener listener) {
    String assetPath = imagePath(imageName);
    Bitmap bitmap = null;
    if (assetPath != null) {
      try (InputStream stream = getContext().getAssets().open(assetPath)) {
        bitmap = BitmapFactory.decodeStream(stream);
      } catch (IOException e) {
        Log.w("SkipButtonOverlay", "Cannot load " + assetPath, e);
      }
      if (bitmap == null) Log.w("SkipButtonOverlay", "Using default skip image for " + assetPath);
    }
    if (bitmap == null) bitmap = defaultImage();
    // The height is floored at 1, so a bitmap with zero height cannot cause a division by zero.
    imageRatio = bitmap.getWidth() / (float) Math.max(1, bitmap.getHeight());
    button.setImageBitmap(bitmap);
    completion.setListener(listener);
    // Before the first layout the size is 0 and this call returns early; onSizeChanged places the
    // button once a real size is known.
    updateButtonLayout(getWidth(), getHeight());
  }

  public void clearCompletion() {
    completion.setListener(null);
  }

  public void cancel() {
    completion.dispatch(Event.CANCEL);
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    updateButtonLayout(width, height);
  }

  static String imagePath(String imageName) {
    return imageName == null || imageName.isEmpty()
        ? null : "assets/images/skip_btn_" + imageName + ".png";
  }

  /**
   * Places the button at the top right of a 1280x720 video rectangle fitted
   * and centered inside the overlay, with margins scaled along with it.
   */
  private void updateButtonLayout(int overlayWidth, int overlayHeight) {
    if (overlayWidth <= 0 || overlayHeight <= 0) return;
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
    // For an example, take a 2400x1080 overlay at density 3: the scale is min(1.875, 1.5) = 1.5,
    // so the video area is 1920x1080, with videoLeft 240 and a right margin of 30.
    float scale = Math.min(overlayWidth / VIDEO_WIDTH, overlayHeight / VIDEO_HEIGHT);
    float videoWidth = VIDEO_WIDTH * scale;
    float videoHeight = VIDEO_HEIGHT * scale;
    float predictedWidth = dp(44) * imageRatio;
    float maxWidth = videoWidth - MARGIN_RIGHT * scale;
    float maxHeight = videoHeight - MARGIN_TOP * scale;
    // Width is 44dp times the ratio (132 * 100/44 = 300 in the example), clamped to the video
    // width less the margin.
    params.width = Math.max(0, Math.min(Math.round(predictedWidth), (int) maxWidth));
    params.height = Math.max(0, Math.min(dp(44), (int) maxHeight));
    float videoLeft = overlayWidth / 2f - videoWidth / 2f;
    float videoTop = overlayHeight / 2f - videoHeight / 2f;
    // The button's right edge ends at the video's right edge less the scaled margin: 240 + 1920 -
    // 30 - 300 = 1830 in the example.
    params.leftMargin = Math.round(
        videoLeft + videoWidth - MARGIN_RIGHT * scale - params.width / 2f - params.width / 2f);
    // The two half-height terms cancel, so the top sits at the video top plus the scaled margin,
    // which is 15 in the example.
    params.topMargin = Math.round(videoTop + MARGIN_TOP * scale + params.height / 2f - params.height / 2f);
    button.setLayoutParams(params);
  }

  private Bitmap defaultImage() {
    Bitmap bitmap = Bitmap.createBitmap(dp(100), dp(44), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // Drawing is done in 100x44 units and scaled to the dp-sized bitmap, so the shape stays the
    // same at any density.
    canvas.scale(bitmap.getWidth() / 100f, bitmap.getHeight() / 44f);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.argb(153, 0, 0, 0));
    canvas.drawRoundRect(new RectF(0, 0, 100, 44), 22, 22, paint);
    paint.setColor(Color.WHITE);
    paint.setTextSize(17);
    paint.setFakeBoldText(true);
    // Offsetting the baseline by half of (ascent + descent) centres the label vertically on y =
    // 22.
    canvas.drawText("跳过", 16, 22 - (paint.ascent() + paint.descent()) / 2f, paint);
    for (int index = 0; index < 2; index++) {
      Path path = new Path();
      // Two solid right-pointing triangles, at x 62 and 72, each 9 units wide.
      float x = 62 + index * 10;
      path.moveTo(x, 15);
      path.lineTo(x + 9, 22);
      path.lineTo(x, 29);
      path.close();
      canvas.drawPath(path, paint);
    }
    return bitmap;
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /** Holds the listener; CANCEL keeps it, any other event clears it. */
  static final class SkipListenerSlot {
    private Listener listener;

    void setListener(Listener listener) {
      this.listener = listener;
    }

    boolean dispatch(Event event) {
      Listener target = listener;
      if (target == null) return false;
      // CANCEL keeps the listener, so a tap outside the button does not end the session.
      if (event != Event.CANCEL) listener = null;
      target.onEvent(event);
      return true;
    }
  }
}
