/*
 * Builds a modal dialog entirely in code: a transparent full-size backdrop with a centred white
 * panel holding a title, a close mark, a scrolling comment and one or two buttons. configure() can
 * be called again to reset the texts, the button set and the listener. Every way out (backdrop
 * tap, close mark, a button, or close()) goes through finish(), which passes the event to a
 * single-use ListenerSlot. Only the first dispatch takes effect: it removes the dialog from its
 * parent and then notifies the listener.
 */
package org.cocos2dx.javascript.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public final class CustomDialog extends FrameLayout {
  public enum Event { CONFIRM, CANCEL, CLOSE }

  public interface Listener {
    void onEvent(Event event);
  }

  /** Single-use listener holder; every dispatch clears the listener. */
  static final class ListenerSlot {
    private Listener listener;

    void setListener(Listener listener) {
      this.listener = listener;
    }

    boolean dispatch(Event event, Runnable beforeNotify) {
      // The listener is taken and cleared before anything else, so later taps or close() calls
      // return false and do nothing.
      Listener target = takeListener();
      if (target == null) return false;
      // Runs before the listener is notified, so the view is already detached by the time the
      // listener is called.
      if (beforeNotify != null) beforeNotify.run();
      target.onEvent(event);
      return true;
    }

    private Listener takeListener() {
      Listener target = listener;
      listener = null;
      return target;
    }
  }

  public enum ButtonStyle {
    BOTH,
    ONLY_CANCEL,
    ONLY_CONFIRM
  }

  private static final String DEFAULT_CONFIRM_HINT = "确认";
  private static final String DEFAULT_CANCEL_HINT = "取消";

  private final ListenerSlot completion = new ListenerSlot();
  private final LinearLayout panel;
  private final TextView titleView;
  private final TextView commentView;
  private final LinearLayout buttonRow;

  public CustomDialog(Context context) {
    super(context);
    setBackgroundColor(Color.TRANSPARENT);
    setClickable(true);
    // A tap on the transparent area outside the panel counts as CLOSE.
    setOnClickListener(ignored -> finish(Event.CLOSE));

    panel = new LinearLayout(context);
    panel.setOrientation(LinearLayout.VERTICAL);
    // Being clickable, the panel consumes its own taps, so they do not reach the backdrop handler
    // and close the dialog.
    panel.setClickable(true);
    panel.setPadding(dp(24), dp(16), dp(24), dp(24));
    panel.setBackground(createRoundedBackground(Color.WHITE, dp(14)));
    panel.setElevation(dp(8));
    addView(panel, new LayoutParams(dp(360), LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    LinearLayout header = new LinearLayout(context);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    panel.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));

    titleView = new TextView(context);
    titleView.setTextColor(Color.rgb(33, 33, 33));
    titleView.setTextSize(20);
    titleView.setMaxLines(4);
    titleView.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

    TextView close = new TextView(context);
    close.setText("×");
    close.setTextColor(Color.rgb(97, 97, 97));
    close.setTextSize(28);
    close.setGravity(Gravity.CENTER);
    close.setClickable(true);
    close.setOnClickListener(ignored -> finish(Event.CLOSE));
    header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));

    ScrollView commentScroll = new ScrollView(context);
    LinearLayout.LayoutParams commentParams =
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(80));
    commentParams.topMargin = dp(12);
    panel.addView(commentScroll, commentParams);

    commentView = new TextView(context);
    commentView.setTextColor(Color.rgb(97, 97, 97));
    commentView.setTextSize(16);
    commentView.setLineSpacing(dp(2), 1);
    commentScroll.addView(commentView, new ScrollView.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    buttonRow = new LinearLayout(context);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
    buttonRow.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams buttonRowParams =
        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(44));
    buttonRowParams.gravity = Gravity.CENTER_HORIZONTAL;
    buttonRowParams.topMargin = dp(20);
    panel.addView(buttonRow, buttonRowParams);
  }

  public void configure(
      String style,
      String title,
      String comment,
      String confirmHint,
      String cancelHint,
      Listener listener) {
    titleView.setText(title != null ? title : "");
    commentView.setText(comment != null ? comment : "");
    // Replaces any pending listener. Because removal happens only inside a dispatch, a dialog with
    // no listener set stays attached when tapped.
    completion.setListener(listener);

    ButtonStyle buttonStyle = buttonStyleFromStyle(style);
    ButtonLayout buttonLayout = buttonLayoutFor(buttonStyle);
    buttonRow.removeAllViews();
    ViewGroup.LayoutParams rowParams = buttonRow.getLayoutParams();
    // The row is 156dp for one button and 312dp for two; with two buttons each gets (312 - 12) / 2
    // = 150dp after the 12dp gap.
    rowParams.width = dp(buttonLayout.compact ? 156 : 312);

    // Cancel is added before Confirm, so with both buttons present Cancel sits on the left.
    if (buttonStyle == ButtonStyle.BOTH || buttonStyle == ButtonStyle.ONLY_CANCEL) {
      addActionButton(cancelHintFor(cancelHint), Event.CANCEL, buttonLayout.buttonCount == 2);
    }
    if (buttonStyle == ButtonStyle.BOTH || buttonStyle == ButtonStyle.ONLY_CONFIRM) {
      addActionButton(confirmHintFor(confirmHint), Event.CONFIRM, buttonLayout.buttonCount == 2);
    }
    buttonRow.requestLayout();
  }

  public void clearCompletion() {
    completion.setListener(null);
  }

  public void close() {
    finish(Event.CLOSE);
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    LayoutParams params = (LayoutParams) panel.getLayoutParams();
    // The panel keeps at least 20dp on each side, up to 360dp wide; at density 1 a 300px-wide
    // dialog gives a 260px panel, and a view narrower than 40dp gives 0.
    params.width = Math.max(0, Math.min(dp(360), width - dp(40)));
    panel.setLayoutParams(params);
  }

  public static ButtonStyle buttonStyleFromStyle(String style) {
    // Only the text before the first underscore counts, compared case-insensitively:
    // "onlyCancel_big" gives ONLY_CANCEL, but "ONLY_CANCEL" gives the prefix "ONLY" and so BOTH,
    // as do null and any unknown value.
    String prefix = style == null ? "" : style.split("_", 2)[0].toUpperCase(Locale.ROOT);
    if ("ONLYCANCEL".equals(prefix)) return ButtonStyle.ONLY_CANCEL;
    if ("ONLYCONFIRM".equals(prefix)) return ButtonStyle.ONLY_CONFIRM;
    return ButtonStyle.BOTH;
  }

  static ButtonLayout buttonLayoutFor(ButtonStyle style) {
    // BOTH gets two split buttons in the wide row; the single-button styles get one full-width
    // button in the compact row.
    return style == ButtonStyle.BOTH ? new ButtonLayout(2, false) : new ButtonLayout(1, true);
  }

  static String confirmHintFor(String hint) {
    return hint != null ? hint : DEFAULT_CONFIRM_HINT;
  }

  static String cancelHintFor(String hint) {
    return hint != null ? hint : DEFAULT_CANCEL_HINT;
  }

  static final class ButtonLayout {
    final int buttonCount;
    final boolean compact;

    ButtonLayout(int buttonCount, boolean compact) {
      this.buttonCount = buttonCount;
      this.compact = compact;
    }
  }

  private void addActionButton(String text, Event event, boolean split) {
    Button button = new Button(getContext());
    button.setText(text);
    button.setTextSize(16);
    button.setTextColor(Color.rgb(25, 118, 210));
    button.setAllCaps(false);
    button.setBackground(createRoundedBackground(Color.rgb(245, 245, 245), dp(8)));
    button.setOnClickListener(ignored -> finish(event));

    LinearLayout.LayoutParams params = split
        ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
        : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // Only the second split button gets the 12dp gap; the first stays flush left.
    if (split && buttonRow.getChildCount() > 0) params.leftMargin = dp(12);
    buttonRow.addView(button, params);
  }

  private void finish(Event event) {
    completion.dispatch(event, () -> {
      if (getParent() instanceof ViewGroup) {
        ((ViewGroup) getParent()).removeView(this);
      }
    });
  }

  private static GradientDrawable createRoundedBackground(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radius);
    return drawable;
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding; at density 2.75, dp(44) is 121.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
