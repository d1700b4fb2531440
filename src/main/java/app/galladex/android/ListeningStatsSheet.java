/*
 * Shows listening statistics for one track in a dialog pinned to the bottom of the screen, with a
 * loading line until render is called with fetched data. The constructor builds a fixed header,
 * the track title and an optional artist line, and keeps the inner stats container. render clears
 * only that container and refills it with an error line, an empty-state message or four metric
 * rows. The helpers format numbers and times in German, and every size goes through dp so the
 * layout scales with screen density.
 */
package app.galladex.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

final class ListeningStatsSheet extends Dialog {
  private static final int TEXT = 0xFFF1F5F7, MUTED = 0xFFA2ADB6;
  private final int completionPercent;
  private final LinearLayout stats;

  ListeningStatsSheet(Context context, String title, String artist, int completionPercent) {
    super(context);
    this.completionPercent = completionPercent;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    var content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), dp(12), dp(20), dp(24));
    var surface = new GradientDrawable();
    surface.setColor(0xFF1B2126);
    // The first four radii round the top-left and top-right corners. The bottom corners stay
    // square because the sheet sits against the bottom edge.
    surface.setCornerRadii(new float[] {dp(18), dp(18), dp(18), dp(18), 0, 0, 0, 0});
    content.setBackground(surface);
    var header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    // Zero width with weight 1 gives the heading all the width beside the fixed 48 dp close
    // button, which pushes the button to the right edge.
    header.addView(label("Hörstatistik", 20, TEXT), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    var close = new Button(context, null, android.R.attr.borderlessButtonStyle);
    close.setText("×");
    close.setTextColor(TEXT);
    close.setContentDescription("Schliessen");
    close.setOnClickListener(view -> dismiss());
    header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
    content.addView(header);
    content.addView(label(title, 17, TEXT));
    if (artist != null && !artist.isEmpty()) {
      content.addView(label(artist, 14, MUTED));
    }
    stats = new LinearLayout(context);
    stats.setOrientation(LinearLayout.VERTICAL);
    stats.setPadding(0, dp(14), 0, 0);
    content.addView(stats);
    stats.addView(label("Wird geladen …", 14, MUTED));
    var scroll = new ScrollView(context);
    scroll.addView(content);
    setContentView(scroll);
    var window = getWindow();
    if (window != null) {
      // The transparent background lets the rounded content corners show instead of the default
      // dialog frame. Full width and bottom gravity make the dialog sit like a sheet.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setGravity(Gravity.BOTTOM);
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  void render(JSONObject data) {
    // Clearing first makes render repeatable: each call replaces the placeholder or an earlier
    // result instead of adding to it.
    stats.removeAllViews();
    if (data == null) {
      stats.addView(label("Die Hörstatistik konnte nicht geladen werden.", 14, MUTED));
      return;
    }
    // optLong yields 0 for a missing or non-numeric key, so absent data lands in the empty state
    // below.
    var playCount = data.optLong("playCount");
    if (playCount == 0)
    {
      stats.addView(label("Noch keine gewerteten Hörvorgänge.", 15, TEXT));
      if (completionPercent > 0) {
        var rule = label("Ein Hörvorgang zählt, sobald mindestens " + completionPercent
          + " % der Titeldauer als Hörzeit erfasst sind.", 14, MUTED);
        rule.setPadding(0, dp(10), 0, 0);
        stats.addView(rule);
      }
      return;
    }
    // isNull is true for a missing key and for an explicit JSON null, and both show as outside the
    // top 50.
    metric("Charts-Rang", data.isNull("chartRank")
      ? "Ausserhalb der Top 50" : "Platz " + data.optInt("chartRank"));
    metric("Chart-Punkte", points(data.optDouble("chartPoints")));
    metric("Gewertete Hörvorgänge", NumberFormat.getIntegerInstance(Locale.GERMANY).format(playCount));
    metric("Zuletzt gehört", lastListened(data.isNull("lastListenedAt")
      ? "" : data.optString("lastListenedAt")));
  }

  /**
   * A missing key reaches here as NaN from optDouble and shows as a dash. Other values get exactly
   * one decimal, e.g. 1234.56 becomes "1.234,6".
   */
  static String points(double value) {
    if (!Double.isFinite(value)) return "–";
    var format = NumberFormat.getNumberInstance(Locale.GERMANY);
    format.setMinimumFractionDigits(1);
    format.setMaximumFractionDigits(1);
    return format.format(value);
  }

  /**
   * Takes an ISO-8601 instant, or an empty string for a dash. Days are compared in the device time
   * zone, so a value from late yesterday shows "Gestern" with its local time. Older values show
   * day and month, plus the year only when it differs from the current year.
   */
  private static String lastListened(String iso) {
    if (iso.isEmpty()) return "–";
    var zone = ZoneId.systemDefault();
    var value = Instant.parse(iso).atZone(zone);
    var today = LocalDate.now(zone);
    var date = value.toLocalDate();
    var time = value.format(DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY));
    if (date.equals(today)) return "Heute, " + time;
    if (date.equals(today.minusDays(1))) return "Gestern, " + time;
    return value.format(DateTimeFormatter.ofPattern(
      date.getYear() == today.getYear() ? "d. MMMM" : "d. MMMM yyyy", Locale.GERMANY));
  }

  private void metric(String name, String value) {
    var row = new LinearLayout(getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(7), 0, dp(7));
    row.addView(label(name, 14, MUTED), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    var result = label(value, 14, TEXT);
    result.setGravity(Gravity.END);
    result.setPadding(dp(8), 0, 0, 0);
    row.addView(result);
    stats.addView(row);
  }

  private TextView label(String text, int size, int color) {
    var label = new TextView(getContext());
    label.setText(text);
    label.setTextSize(size);
    label.setTextColor(color);
    return label;
  }

  /**
   * Scales by screen density and rounds, e.g. 18 dp at density 2.75 is 49.5 and becomes 50 pixels.
   */
  private int dp(int value) {
    return Math.round(value * getContext().getResources().getDisplayMetrics().density);
  }
}
