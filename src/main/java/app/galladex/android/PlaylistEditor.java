/*
 * Builds the playlist dialogs in code: a bottom sheet showing which playlists hold a track, a
 * create or edit form, a delete confirmation, entry removal with undo, and a move-to-position
 * prompt. Every change goes through mutate, which sends a JSON payload with a fresh operation id
 * and the playlist revision to the loader. On success it runs refreshCatalog, then hands the
 * reply, or null on failure, to a callback. One saving flag, shared by all dialogs, drops new
 * changes while one is in flight. active holds the current picker or editor so that opening
 * another first closes it.
 */
package app.galladex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlaylistEditor {
    /**
     * ICON_KEYS and ICON_NAMES are parallel arrays, so spinner index i shows ICON_NAMES[i] and
     * sends ICON_KEYS[i]; both must keep the same order and length.
     */
    private static final String[] ICON_KEYS = {"list", "heart", "nineties"};
    private static final String[] ICON_NAMES = {"Liste", "Herz", "90er"};
    private final Context context;
    private final PlaylistBrowser.Loader loader;
    private final BiConsumer<String, String> open;
    private final Runnable refreshCatalog;
    private Dialog active;
    private boolean saving;

    PlaylistEditor(Context context, PlaylistBrowser.Loader loader, BiConsumer<String, String> open, Runnable refreshCatalog) {
        this.context = context;
        this.loader = loader;
        this.open = open;
        this.refreshCatalog = refreshCatalog;
    }

    /**
     * Any key other than heart or nineties, including null and "list", falls back to the list
     * drawable.
     */
    static int icon(String key) {
        if ("heart".equals(key)) return R.drawable.player_heart;
        if ("nineties".equals(key)) return R.drawable.track_nineties;
        return R.drawable.player_mode_list;
    }

    /**
     * Only pick and edit store their dialog in active, so dialogs opened by delete, remove and
     * move are not closed here.
     */
    void dismiss() {
        if (active != null) active.dismiss();
        active = null;
    }

    /**
     * Shows the playlists for one track in two groups, those already holding it and those that
     * don't, filtered by the search text; each row either opens the playlist, removes the single
     * entry, or adds the track.
     */
    void pick(String track) {
        dismiss();
        Dialog dialog = new Dialog(context);
        active = dialog;
        LinearLayout panel = column();
        TextView title = new TextView(context);
        title.setText("Playlists für diesen Titel");
        title.setTextSize(20);
        panel.addView(title);
        panel.addView(button("+ Neue Playlist", () -> edit(null, track)));
        EditText search = new EditText(context);
        search.setSingleLine();
        search.setHint("Playlists suchen");
        panel.addView(search);
        TextView feedback = new TextView(context);
        panel.addView(feedback);
        ScrollView scroll = new ScrollView(context);
        LinearLayout rows = column();
        scroll.addView(rows);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        panel.addView(button("Schliessen", dialog::dismiss));
        dialog.setContentView(panel);
        dialog.show();
        if (dialog.getWindow() != null) {
            // -1 is MATCH_PARENT, so the sheet spans the full width and three quarters of the
            // screen height, e.g. 1800 px on a 2400 px display, pinned to the bottom.
            dialog.getWindow().setLayout(-1, context.getResources().getDisplayMetrics().heightPixels * 3 / 4);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        String path = "/playlists/targets/" + track;
        // A one-element array lets the lambdas swap in a new list after each reload; it starts
        // empty, so nothing is drawn before the first reply.
        JSONArray[] targets = {new JSONArray()};
        Runnable render = () -> {
            rows.removeAllViews();
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            // The first pass draws playlists that contain the track and the second those that
            // don't, so "Enthalten in" always comes first; each group gets its caption only when
            // at least one row matches.
            for (boolean present : new boolean[]{true, false}) {
                boolean caption = false;
                for (int index = 0; index < targets[0].length(); index++) {
                    JSONObject item = targets[0].optJSONObject(index);
                    if (item == null) continue;
                    String name = item.optString("name");
                    JSONArray entries = item.optJSONArray("entryIds");
                    int count = entries == null ? 0 : entries.length();
                    // A playlist counts as present when its entryIds array is non-empty; an empty
                    // query matches every name because contains("") is true.
                    if ((count > 0) != present || !name.toLowerCase(Locale.ROOT).contains(query)) continue;
                    if (!caption) {
                        TextView group = new TextView(context);
                        group.setText(present ? "Enthalten in" : "Hinzufügen zu");
                        rows.addView(group);
                        caption = true;
                    }
                    String playlistId = item.optString("id");
                    // Example: count 3 gives " · 3 Einträge anzeigen" and the tap opens the
                    // playlist at this track; count 1 gives " · Entfernen" and removes that entry;
                    // count 0 adds no suffix and the tap adds the track.
                    String suffix = count > 1 ? " · " + count + " Einträge anzeigen" : present ? " · Entfernen" : "";
                    rows.addView(button(name + suffix, () -> {
                        if (count > 1) {
                            dialog.dismiss();
                            open.accept(playlistId, track);
                        } else if (present) {
                            // count is exactly 1 here, so the only entry id is removed, using the
                            // revision from the last load of the targets.
                            String entryId = entries.optString(0);
                            long revision = item.optLong("revision");
                            remove(playlistId, entryId, revision, result -> {
                                feedback.setText(result);
                                // After the change the targets are fetched again, and renderFor
                                // redraws them by firing the search watcher.
                                reloadTargets(path, dialog, targets, renderFor(search), feedback);
                            });
                        } else {
                            // A null reply means the add failed, so the list is reloaded and the
                            // user is asked to choose again with the fresh revision.
                            mutate("/playlists/" + playlistId + "/entries", "POST", payload(
                                    "revision", item.optLong("revision"),
                                    "trackId", track,
                                    "ensureContained", true), reply -> {
                                feedback.setText(reply == null
                                        ? "Playlist wurde neu geladen. Bitte erneut wählen."
                                        : "Zu «" + name + "» hinzugefügt.");
                                reloadTargets(path, dialog, targets, renderFor(search), feedback);
                            });
                        }
                    }));
                }
            }
            if (rows.getChildCount() == 0) {
                TextView empty = new TextView(context);
                empty.setText("Keine passenden Playlists.");
                rows.addView(empty);
            }
        };
        // Each keystroke redraws from the cached targets without sending a new request.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { render.run(); }
            public void afterTextChanged(Editable value) {}
        });
        // Initial fetch; render only runs once items arrive while the dialog is still showing.
        reloadTargets(path, dialog, targets, render, feedback);
    }

    // Re-setting the search text fires the text watcher, which re-renders the list.
    private Runnable renderFor(EditText search) {
        return () -> search.setTextKeepState(search.getText().toString());
    }

    /**
     * Passes a null method, the same form edit uses to read a playlist again.
     */
    private void reloadTargets(String path, Dialog dialog, JSONArray[] targets, Runnable render, TextView feedback) {
        loader.request(path, null, (reply, authorizationChanged) -> {
            // Replies arriving after the dialog closed, or after the authorization changed, are
            // ignored. A reply without "items" keeps the old list and only shows a message.
            if (!dialog.isShowing() || authorizationChanged) return;
            JSONArray data = reply == null ? null : reply.optJSONArray("items");
            if (data == null) feedback.setText("Playlists konnten nicht geladen werden.");
            else {
                targets[0] = data;
                render.run();
            }
        });
    }

    /**
     * A null item creates a playlist with kind "fixed", holding the track if one is given;
     * otherwise the playlist is renamed and its icon is set. The icon spinner is only added when
     * editing, so a new playlist is sent without an iconKey.
     */
    void edit(JSONObject item, String track) {
        dismiss();
        LinearLayout fields = column();
        EditText name = new EditText(context);
        name.setSingleLine();
        name.setHint("Name");
        // Input beyond 180 characters is cut off while typing.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});
        if (item != null) name.setText(item.optString("name"));
        fields.addView(name);
        Spinner icons = new Spinner(context);
        if (item != null) {
            icons.setContentDescription("Icon");
            icons.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, ICON_NAMES));
            // The stored key maps to its index in ICON_KEYS; an unknown or missing key selects
            // index 0, "Liste".
            icons.setSelection("heart".equals(item.optString("iconKey")) ? 1 : "nineties".equals(item.optString("iconKey")) ? 2 : 0);
            fields.addView(icons);
        }
        TextView feedback = new TextView(context);
        fields.addView(feedback);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(item == null ? "Neue Playlist" : "Playlist bearbeiten")
                .setView(fields)
                .setNegativeButton("Schliessen", null)
                .setPositiveButton("Speichern", null)
                .create();
        active = dialog;
        dialog.show();
        // Setting the listener on the button after show replaces the default dismiss-on-click, so
        // the form stays open when the name is empty or the save fails.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(view -> {
            String title = name.getText().toString().trim();
            if (title.isEmpty()) {
                name.setError("Name fehlt.");
                return;
            }
            String path = item == null ? "/playlists" : "/playlists/" + item.optString("id");
            JSONObject values = item == null
                    ? payload("name", title, "kind", "fixed", "trackIds", track == null ? new JSONArray() : new JSONArray().put(track))
                    : payload("name", title, "iconKey", ICON_KEYS[icons.getSelectedItemPosition()], "revision", item.optLong("revision"));
            mutate(path, item == null ? "POST" : "PATCH", values, result -> {
                // If an edit fails, the playlist is read again and its new revision is written
                // into item, so the next Save sends the current revision while the typed name and
                // icon stay in place.
                if (result == null) {
                    feedback.setText("Änderung fehlgeschlagen. Aktualisierten Stand prüfen.");
                    if (item != null) loader.request(path, null, (fresh, authorizationChanged) -> {
                        if (fresh != null) {
                            item.remove("revision");
                            try { item.put("revision", fresh.getLong("revision")); } catch (JSONException ignored) { dialog.dismiss(); }
                        }
                    });
                    return;
                }
                dialog.dismiss();
                // The reply's playlistId is opened directly, or, when a track was added, the user
                // chooses between opening it and picking more playlists.
                String id = result.optString("playlistId");
                if (track == null) open.accept(id, null);
                else new AlertDialog.Builder(context).setMessage("Zu «" + title + "» hinzugefügt.")
                        .setPositiveButton("Öffnen", (done, which) -> open.accept(id, null))
                        .setNeutralButton("Weitere Playlists", (done, which) -> pick(track))
                        .setNegativeButton("Schliessen", null)
                        .show();
            });
        });
    }

    /**
     * Deletes only after confirmation, using the revision stored in item; done runs only on
     * success, and a failure shows a toast.
     */
    void delete(JSONObject item, Runnable done) {
        new AlertDialog.Builder(context).setTitle("«" + item.optString("name") + "» löschen?")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Playlist löschen", (dialog, which) -> mutate(
                        "/playlists/" + item.optString("id"), "DELETE",
                        payload("revision", item.optLong("revision")), reply -> {
                            if (reply != null) done.run();
                            else notice("Playlist konnte nicht gelöscht werden. Optionen erneut öffnen.");
                        }))
                .show();
    }

    /**
     * The operationId generated for the removal is kept as removalId so that an undo can refer to
     * this exact removal. done gets the result message before any undo prompt, and again with the
     * restore outcome.
     */
    void remove(String playlistId, String entryId, long revision, Consumer<String> done) {
        JSONObject values = payload("revision", revision);
        String removalId = values.optString("operationId");
        mutate("/playlists/" + playlistId + "/entries/" + entryId, "DELETE", values, reply -> {
            String message = reply == null ? "Eintrag konnte nicht entfernt werden." : "Eintrag entfernt.";
            done.accept(message);
            // An undo prompt appears only when the reply has a "restore" field; the restore sends
            // the revision returned by the removal, not the original one.
            if (reply != null && reply.has("restore")) {
                new AlertDialog.Builder(context).setMessage(message)
                        .setNegativeButton("Schliessen", null)
                        .setPositiveButton("Rückgängig", (dialog, which) -> mutate(
                                "/playlists/" + playlistId + "/restore-entry", "POST",
                                payload("revision", reply.optLong("revision"), "removalId", removalId), restored -> {
                                    String result = restored == null ? "Eintrag kann nicht mehr rückgängig gemacht werden." : "Eintrag wiederhergestellt.";
                                    done.accept(result);
                                    notice(result);
                                }))
                        .show();
            } else notice(message);
        });
    }

    /**
     * Asks for a 1-based target position up to the page's total; Anfang and Ende stand for 1 and
     * total. Example: with total 20, entering 0 or 21 shows the error and keeps the dialog open.
     */
    void move(String id, JSONObject entry, JSONObject page, Runnable refresh) {
        int total = page.optInt("total");
        EditText field = new EditText(context);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setHint("Zielposition (1–" + total + ")");
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Verschieben")
                .setView(field)
                .setPositiveButton("Verschieben", null)
                .setNeutralButton("Anfang", null)
                .setNegativeButton("Ende", null)
                .create();
        dialog.show();
        IntConsumer move = position -> {
            if (position < 1 || position > total) {
                field.setError("Ungültige Zielposition.");
                return;
            }
            dialog.dismiss();
            moveTo(id, entry.optString("entryId"), page.optLong("revision"), position, refresh);
        };
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Empty or non-numeric input, or a number beyond int range, throws
            // NumberFormatException and shows the same error.
            try { move.accept(Integer.parseInt(field.getText().toString())); }
            catch (NumberFormatException error) { field.setError("Ungültige Zielposition."); }
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> move.accept(1));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> move.accept(total));
    }

    /**
     * refresh runs whether or not the move worked, so the list is reloaded either way; a null
     * result also shows a toast.
     */
    void moveTo(String id, String entryId, long revision, int position, Runnable refresh) {
        mutate("/playlists/" + id + "/entries/" + entryId + "/position", "PATCH",
                payload("revision", revision, "position", position), result -> {
                    refresh.run();
                    if (result == null) notice("Playlist wurde aktualisiert. Bitte erneut wählen.");
                });
    }

    /**
     * While saving is true, new calls are dropped silently and their callback never runs.
     */
    private void mutate(String path, String method, JSONObject values, Consumer<JSONObject> done) {
        if (saving) return;
        saving = true;
        // The saving flag is cleared before the authorization check, so such a request still frees
        // the editor. After an authorization change done is never called, and callers only handle a
        // null reply.
        loader.request(path, method, values, (reply, authorizationChanged) -> {
            saving = false;
            if (authorizationChanged) return;
            // refreshCatalog runs only on success, and before done, so the catalog reload starts
            // before callers update their own views.
            if (reply != null) refreshCatalog.run();
            done.accept(reply);
        });
    }

    /**
     * Takes alternating key and value arguments with String keys at even indexes. Example:
     * payload("revision", 7) gives {"operationId": "<random UUID>", "revision": 7}, a new id on
     * each call. A JSONException, for example from a non-finite double, is rethrown as
     * IllegalArgumentException.
     */
    private static JSONObject payload(Object... fields) {
        try {
            JSONObject values = new JSONObject().put("operationId", UUID.randomUUID().toString());
            for (int index = 0; index < fields.length; index += 2) values.put((String) fields[index], fields[index + 1]);
            return values;
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 12 dp converted to pixels: at density 2.0 each side gets 24 px.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Short toasts report results from dialogs that have already closed.
     */
    private void notice(String message) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show(); }
}
