/*
 * Lays out a horizontally scrolling row of equal-width pills. Callers add children to the row that
 * row() returns. Each measure pass sizes the pills from the available width and the widest visible
 * text label, and overwrites every child's width and weight. While more content lies off to the
 * right, a small chevron is drawn at the visible right edge.
 */
package app.galladex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FlowPills extends HorizontalScrollView {
  /**
   * Serves both as the peek width that shows part of a cut-off fourth pill and as the padding
   * added to the widest label.
   */
  static final int PEEK_DP = 16;
  private final LinearLayout pills;
  private final Paint scrollHint = new Paint(Paint.ANTI_ALIAS_FLAG);

  FlowPills(Context context, int height) {
    super(context);
    pills = new LinearLayout(context);
    addView(pills, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, height));
    setHorizontalScrollBarEnabled(false);
    setHorizontalFadingEdgeEnabled(true);
    setFadingEdgeLength(dp(6));
    setOverScrollMode(OVER_SCROLL_NEVER);
    setWillNotDraw(false);
    scrollHint.setColor(0xcc9baab1);
    scrollHint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.5f);
    scrollHint.setStrokeCap(Paint.Cap.ROUND);
  }

  LinearLayout row() {
    return pills;
  }

  @Override
  public void onDrawForeground(Canvas canvas) {
    super.onDrawForeground(canvas);
    if (!canScrollHorizontally(1)) return;
    // Canvas coordinates include the scroll offset, so adding getScrollX() keeps the chevron
    // pinned to the visible right edge.
    var rightEdge = getScrollX() + getWidth() - dp(5);
    var centre = getScrollY() + getHeight() / 2f;
    var size = dp(4);
    canvas.drawLine(rightEdge - size, centre - size, rightEdge, centre, scrollHint);
    canvas.drawLine(rightEdge, centre, rightEdge - size, centre + size, scrollHint);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    var available = MeasureSpec.getSize(widthSpec);
    var labeled = 0;
    var widestLabel = 0;
    for (var index = 0; index < pills.getChildCount(); index++) {
      if (!(pills.getChildAt(index) instanceof TextView text)
          || text.getVisibility() == View.GONE) {
        continue;
      }
      labeled++;
      widestLabel = Math.max(
          widestLabel,
          (int) Math.ceil(text.getPaint().measureText(text.getText().toString())));
    }
    var gap = dp(6);
    // At density 1 with 360px available, five labels give a peek of 16 and a natural width of (360
    // - 12 - 16) / 3 = 110, so the cell is min(112, 110) = 110 unless the widest label plus 16 is
    // larger; three labels give (360 - 12) / 3 = 116.
    var peek = labeled > 3 ? dp(PEEK_DP) : 0;
    var natural = (available - gap * 2 - peek) / 3;
    var cell = Math.max(
        dp(PEEK_DP) + widestLabel,
        labeled > 3 ? Math.min(dp(112), natural) : natural);
    // Every child, including hidden or non-text ones, gets the same width; weight 0 stops
    // LinearLayout from stretching them past it.
    for (var index = 0; index < pills.getChildCount(); index++) {
      var child = pills.getChildAt(index);
      var params = (LinearLayout.LayoutParams) child.getLayoutParams();
      params.width = cell;
      params.weight = 0f;
    }
    super.onMeasure(widthSpec, heightSpec);
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
