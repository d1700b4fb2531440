/*
 * Builds a bottom-anchored dialog showing a track's metadata. The constructor lays out a header
 * with a close button, a cover with title and artist (starting as the fallback strings), and a
 * field list holding a placeholder row. render replaces that list with labelled rows from a JSON
 * object, or with an error line when given null, and setCover replaces the placeholder image.
 */
package app.galladex.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import org.json.JSONObject;

final class TrackInformationSheet extends Dialog {
    /**
     * A fixed locale keeps number and date formatting the same on every device; only the time zone
     * comes from the system.
     */
    private static final Locale LOCALE = Locale.forLanguageTag("de-CH");
    private static final DateTimeFormatter DATE =
        DateTimeFormatter.ofLocalizedDateTime(
            FormatStyle.MEDIUM,
            FormatStyle.SHORT
        ).withLocale(LOCALE);
    private static final int TEXT = 0xfff1f5f7;
    private static final int MUTED = 0xffa2adb6;
    private final LinearLayout fields;
    private final ImageView cover;
    private final TextView title;
    private final TextView artist;

    TrackInformationSheet(Context context, String fallbackTitle, String fallbackArtist) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(24));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff1b2126);
        background.setCornerRadius(dp(18));
        root.setBackground(background);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = label(context.getString(R.string.track_information), 20, TEXT);
        header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(context, null, android.R.attr.borderlessButtonStyle);
        close.setText("×");
        close.setTextColor(TEXT);
        close.setContentDescription("Schliessen");
        close.setOnClickListener(view -> dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);

        LinearLayout identity = new LinearLayout(context);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setImageResource(R.drawable.cover_placeholder);
        cover.setContentDescription("Cover");
        identity.addView(cover, new LinearLayout.LayoutParams(dp(80), dp(80)));
        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(dp(12), 0, 0, 0);
        title = label(fallbackTitle, 17, TEXT);
        artist = label(fallbackArtist, 14, MUTED);
        labels.addView(title);
        labels.addView(artist);
        identity.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(identity);

        fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.setPadding(0, dp(10), 0, 0);
        // Placeholder row shown until render runs; render clears it with removeAllViews.
        fields.addView(label("Wird geladen …", 14, MUTED));
        root.addView(fields);

        ScrollView scroller = new ScrollView(context);
        scroller.addView(root);
        setContentView(scroller);
        Window window = getWindow();
        // A transparent window background lets the rounded corners of root's drawable show. Bottom
        // gravity with full width and wrapped height makes the dialog sit like a bottom sheet.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    void render(JSONObject details) {
        // Clearing first means repeated calls replace rows instead of adding to them. On null only
        // the error line is shown, and title and artist keep their current text.
        fields.removeAllViews();
        if (details == null) {
            fields.addView(label("Die Trackinformationen konnten nicht geladen werden.", 14, MUTED));
            return;
        }
        title.setText(text(details, "title"));
        artist.setText(text(details, "artist"));
        field("Album", text(details, "album"));
        field("Tracknummer", text(details, "trackNumber"));
        field("Disc", text(details, "discNumber"));
        // optLong gives 0 for a missing key, and integer division truncates. For example 185400 ms
        // becomes 185 s, shown as "3:05", while anything under 1000 ms becomes 0 and the row is
        // skipped.
        long duration = details.optLong("durationMs") / 1_000;
        field("Dauer", duration > 0 ? String.format(LOCALE, "%d:%02d", duration / 60, duration % 60) : "");
        field("Jahr", text(details, "year"));
        field("Genre", text(details, "genre"));
        String on = date(details, "firstListenedAt");
        // Unlike the other dates, an empty first-listen date still gets a row, with fixed text in
        // place of a date.
        field("Erstmals gehört", on.isEmpty() ? "Noch nie gehört" : on);
        field("Zuletzt gehört", date(details, "lastListenedAt"));
        field("In der Bibliothek seit", date(details, "firstScannedAt"));
        field("Zuletzt gescannt", date(details, "lastSeenAt"));
        field("Dateiname", text(details, "filename"));
        field("Pfad", text(details, "path"));
        field("Quelle", text(details, "source"));
        field("Worker", text(details, "worker"));
        NumberFormat size = NumberFormat.getNumberInstance(LOCALE);
        size.setMaximumFractionDigits(2);
        // isNull is also true for a missing key, so the row appears only when a size is present.
        // Bytes are divided by one million, so 1234567 shows as 1.23 under the two-fraction-digit
        // limit.
        if (!details.isNull("fileSize")) {
            field("Dateigrösse", size.format(details.optLong("fileSize") / 1_000_000d) + " MB");
        }
        // This row is always shown: only the exact value "missing" selects the first label, and
        // anything else, including no value, selects the second.
        field("Dateistatus", "missing".equals(details.optString("availability")) ? "Fehlt" : "Vorhanden");
    }

    void setCover(Bitmap bitmap) { cover.setImageBitmap(bitmap); }

    /**
     * Empty values add nothing, so missing or null keys produce no row. Otherwise a small muted
     * name is followed by a selectable value.
     */
    private void field(String label, String value) {
        if (value.isEmpty()) {
            return;
        }
        TextView name = label(label, 12, MUTED);
        name.setPadding(0, dp(8), 0, 0);
        fields.addView(name);
        TextView content = label(value, 15, TEXT);
        content.setTextIsSelectable(true);
        fields.addView(content);
    }

    /**
     * Maps both missing keys and JSON null to "", so callers can test with isEmpty.
     */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }

    /**
     * Expects an ISO-8601 instant string, since Instant.parse throws on anything else and the
     * exception propagates out of render. The instant is shown in the device time zone with medium
     * date and short time styles.
     */
    private static String date(JSONObject object, String key) {
        String value = text(object, key);
        return value.isEmpty()
            ? ""
            : DATE.format(Instant.parse(value).atZone(ZoneId.systemDefault()));
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Converts dp to pixels using the display density, so dp(20) at density 2.75 gives 55 px.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
