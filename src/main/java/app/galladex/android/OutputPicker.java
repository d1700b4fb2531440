/*
 * A scrolling panel that offers local or Sonos output. The local choice has its own volume slider.
 * The Sonos choice has a volume slider, an error line, a room status and a room checkbox list.
 * render() is the one place that syncs every widget from the radio choice, the SonosPlayback state
 * and the local volume supplier, and most user changes call it afterwards. Until Sonos is
 * connected, the Sonos slider only records a start volume for the caller to use. Callers ask for
 * discovery once through requestRooms, pass the result to showRooms, and read wantsSonos,
 * startVolume and selectedRooms when selectionChanged fires.
 */
package app.galladex.android;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/** Lets the user choose between local playback and Sonos rooms, with a volume for each. */
final class OutputPicker extends ScrollView {
    private final SonosPlayback sonos;
    private final IntSupplier localVolume;
    /**
     * When false, the local slider stays disabled even with local output chosen.
     */
    private final boolean localAdjustable;
    private final RadioButton sonosOutput;
    private final LinearLayout volumeSection;
    private final TextView volumeLabel;
    private final SeekBar slider;
    private final LinearLayout roomList;
    private final TextView roomStatus;
    private final TextView playbackError;
    private final TextView localVolumeLabel;
    private final SeekBar localSlider;
    /**
     * Keyed by room id. Insertion order keeps the order the rooms were given, so selectedRooms
     * returns ids in that order.
     */
    private final Map<String, CheckBox> roomChecks = new LinkedHashMap<>();
    /**
     * Stays null until showRooms builds the list, which is why render checks it for null.
     */
    private CheckBox allRooms;
    private boolean discoveryRequested;
    /**
     * While a slider is being dragged, render leaves its progress alone and progress events only
     * update the label. The value is applied once, on release.
     */
    private boolean dragging;
    private boolean draggingLocal;
    /**
     * Null until the user moves the Sonos slider while Sonos is not connected.
     */
    private Integer selectedStartVolume;
    private Runnable selectionChanged = () -> { };

    OutputPicker(Context context, SonosPlayback sonos, boolean roomsAllowed,
            IntSupplier localVolume, IntConsumer setLocalVolume,
            boolean localAdjustable) {
        super(context);
        this.sonos = sonos;
        this.localVolume = localVolume;
        this.localAdjustable = localAdjustable;
        LinearLayout content = column();
        content.setPadding(dp(18), dp(6), dp(18), dp(8));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The same values are used in the layout
        // params below.
        addView(content, new FrameLayout.LayoutParams(-1, -2));

        RadioGroup outputs = new RadioGroup(context);
        outputs.setOrientation(LinearLayout.VERTICAL);
        RadioButton localOutput = outputChoice(R.string.local_playback_output);
        sonosOutput = outputChoice(R.string.sonos_playback_output);
        sonosOutput.setEnabled(roomsAllowed);
        // The local section is added right after its radio button so it appears beneath it inside
        // the group.
        outputs.addView(localOutput);

        LinearLayout localSection = column();
        localSection.setPadding(dp(12), dp(4), 0, 0);
        localVolumeLabel = new TextView(context);
        localVolumeLabel.setTextSize(14);
        localSection.addView(localVolumeLabel);
        localSlider = new SeekBar(context);
        localSlider.setMax(100);
        localSlider.setContentDescription(context.getString(R.string.local_volume_accessibility));
        localSection.addView(localSlider, new LinearLayout.LayoutParams(-1, dp(48)));
        localSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Ignores progress set by render, so redrawing never feeds back into the volume.
                if (!fromUser) return;
                localVolumeLabel.setText(getContext().getString(R.string.sonos_volume, value));
                // During a drag only the label follows the thumb. onStopTrackingTouch applies the
                // final value.
                if (draggingLocal) return;
                setLocalVolume.accept(value);
                render();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { draggingLocal = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                draggingLocal = false;
                setLocalVolume.accept(seekBar.getProgress());
                render();
            }
        });
        outputs.addView(localSection, new RadioGroup.LayoutParams(-1, -2));
        outputs.addView(sonosOutput);
        // The button is checked before the listener is attached, so the initial selection fires
        // neither render nor selectionChanged.
        outputs.check((sonos.enabled() ? sonosOutput : localOutput).getId());
        outputs.setOnCheckedChangeListener((group, id) -> {
            render();
            selectionChanged.run();
        });
        content.addView(outputs, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout sonosSection = column();
        sonosSection.setPadding(dp(12), dp(4), 0, 0);
        content.addView(sonosSection, new LinearLayout.LayoutParams(-1, -2));

        volumeSection = column();
        volumeSection.setPadding(0, 0, 0, dp(6));
        sonosSection.addView(volumeSection);
        volumeLabel = new TextView(context);
        volumeLabel.setTextSize(14);
        volumeSection.addView(volumeLabel);
        slider = new SeekBar(context);
        slider.setMax(100);
        slider.setContentDescription(getContext().getString(R.string.sonos_volume_accessibility));
        volumeSection.addView(slider, new LinearLayout.LayoutParams(-1, dp(48)));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (!fromUser) return;
                showVolumeLabel(value);
                // A tap without a drag applies immediately. A drag is applied once, in
                // onStopTrackingTouch.
                if (!dragging) changeVolume(value);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                changeVolume(seekBar.getProgress());
                render();
            }
        });

        playbackError = new TextView(context);
        playbackError.setText(R.string.sonos_playback_error);
        playbackError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        volumeSection.addView(playbackError);

        roomStatus = new TextView(context);
        roomStatus.setText(roomsAllowed ? R.string.sonos_rooms_loading
                : R.string.sonos_rooms_unavailable);
        roomStatus.setPadding(dp(8), dp(8), 0, dp(8));
        roomStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        sonosSection.addView(roomStatus);

        roomList = column();
        sonosSection.addView(roomList, new LinearLayout.LayoutParams(-1, -2));
        render();
    }

    /** Sets the listener run when the output or room selection changes. */
    void onSelectionChanged(Runnable listener) { selectionChanged = listener; }

    boolean wantsSonos() { return sonosOutput.isChecked(); }

    /** The volume the user picked, otherwise one derived from the local volume. */
    int startVolume() {
        // For example, after the user picks 30 while disconnected, this returns 30. Before that,
        // it is whatever transitionVolume derives from the current local volume.
        return selectedStartVolume == null
                ? SonosPlayback.transitionVolume(localVolume.getAsInt())
                : selectedStartVolume;
    }

    /** Whether the user has picked a start volume. */
    boolean startVolumeConfirmed() { return selectedStartVolume != null; }

    private void changeVolume(int value) {
        // When connected, the value goes straight to Sonos. Otherwise it is only remembered as the
        // start volume.
        if (sonos.enabled()) sonos.setVolume(value);
        else selectedStartVolume = value;
    }

    /**
     * Returns true at most once per picker, and never while the Sonos option is disabled.
     */
    boolean requestRooms() {
        if (!sonosOutput.isEnabled() || discoveryRequested) return false;
        discoveryRequested = true;
        return true;
    }

    void showRooms(List<SonosPlayback.Room> rooms) {
        // A null list means discovery failed and an empty list means no rooms were found. Both
        // cases show a status message and build no checkboxes.
        boolean unavailable = rooms == null || rooms.isEmpty();
        roomStatus.setVisibility(unavailable ? View.VISIBLE : View.GONE);
        if (unavailable) {
            roomStatus.setText(rooms == null ? R.string.sonos_rooms_failed
                    : R.string.sonos_rooms_empty);
            return;
        }
        allRooms = roomChoice(getContext().getString(R.string.sonos_all_rooms));
        // Clicking the all-rooms box copies its new state to every room box.
        allRooms.setOnClickListener(view -> {
            boolean check = allRooms.isChecked();
            for (CheckBox room : roomChecks.values()) room.setChecked(check);
            selectionChanged.run();
        });
        for (SonosPlayback.Room room : rooms) {
            CheckBox check = roomChoice(room.name);
            // Rooms already in the Sonos group start checked.
            check.setChecked(sonos.rooms().contains(room.id));
            check.setOnClickListener(view -> updateRoomSelection());
            roomChecks.put(room.id, check);
        }
        // Sets the all-rooms box to match the initial checks and renders.
        updateRoomSelection();
    }

    List<String> selectedRooms() {
        List<String> selected = new ArrayList<>();
        roomChecks.forEach((id, check) -> {
            if (check.isChecked()) selected.add(id);
        });
        return selected;
    }

    private void updateRoomSelection() {
        // For example, with 3 rooms and all 3 checked, the all-rooms box becomes checked.
        // setChecked does not fire the click listeners, so this does not loop back.
        boolean every = selectedRooms().size() == roomChecks.size();
        allRooms.setChecked(every);
        render();
        selectionChanged.run();
    }

    void render() {
        boolean wantsSonos = wantsSonos();
        boolean enabled = wantsSonos && sonosOutput.isEnabled();
        boolean connected = sonos.enabled();
        // A disconnected Sonos slider stays usable so the user can pick a start volume. A
        // connected one also needs the device to allow volume changes.
        boolean usable = enabled && (!connected || sonos.canAdjustVolume());
        int local = localVolume.getAsInt();
        // Skipped during a local drag so the thumb is not pulled back under the user's finger.
        if (!draggingLocal) {
            localSlider.setProgress(local);
            localVolumeLabel.setText(getContext().getString(R.string.sonos_volume, local));
        }
        boolean localEnabled = !wantsSonos() && localAdjustable;
        localSlider.setEnabled(localEnabled);
        localVolumeLabel.setEnabled(!wantsSonos());
        for (CheckBox room : roomChecks.values()) room.setEnabled(enabled);
        if (allRooms != null) allRooms.setEnabled(enabled);
        volumeSection.setAlpha(enabled ? 1 : 0.55f);
        // The error line shows only when Sonos is chosen, connected and reporting an error.
        playbackError.setVisibility(enabled && connected && sonos.error()
                ? View.VISIBLE : View.GONE);
        slider.setEnabled(usable);
        if (dragging) return;
        // Shows the live Sonos volume when connected, otherwise the pending start volume.
        slider.setProgress(connected ? sonos.volume() : startVolume());
        showVolumeLabel(slider.getProgress());
    }

    private void showVolumeLabel(int value) {
        volumeLabel.setText(getContext().getString(R.string.sonos_volume, value));
    }

    private RadioButton outputChoice(int label) {
        RadioButton choice = new RadioButton(getContext());
        choice.setId(View.generateViewId());
        choice.setText(label);
        choice.setGravity(android.view.Gravity.CENTER_VERTICAL);
        choice.setMinHeight(dp(48));
        return choice;
    }

    private CheckBox roomChoice(String label) {
        CheckBox check = new CheckBox(getContext());
        check.setText(label);
        check.setMinHeight(dp(48));
        roomList.addView(check, new LinearLayout.LayoutParams(-1, -2));
        return check;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private int dp(int value) {
        // Converts dp to pixels. For example, 18 at density 2.0 gives 36, and at density 1.5 gives
        // 27.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
