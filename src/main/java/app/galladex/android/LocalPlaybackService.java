/*
 * Runs local playback as a foreground service with a media notification. onCreate takes the shared
 * LocalPlayback, builds a LocalMediaSession whose change callback rebuilds the notification,
 * creates a low-importance channel, and pauses playback when audio becomes noisy. The first start
 * command promotes the service to the foreground. Each command, including those sent by the
 * notification's buttons, may carry an action string that maps to toggle, previous or next.
 * Removing the task saves the playback state, and destruction unregisters the receiver and
 * releases the session.
 */
package app.galladex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

/** Foreground service that keeps local playback running and shows its media notification. */
public final class LocalPlaybackService extends Service {
    private static final String CHANNEL = "galladex-local-playback";
    private static final int NOTIFICATION_ID = 24;
    private static final String TOGGLE = "toggle";
    private static final String PREVIOUS = "previous";
    private static final String NEXT = "next";

    private LocalPlayback playback;
    private LocalMediaSession session;
    /**
     * Set after the first startForeground. Session callbacks that arrive before any start command
     * therefore do not post a notification.
     */
    private boolean foreground;

    /**
     * ACTION_AUDIO_BECOMING_NOISY fires when output is about to switch to the speaker, for example
     * when headphones are unplugged. Playback is paused so audio does not suddenly play out loud.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { playback.pause(); }
    };

    @Override public void onCreate() {
        super.onCreate();
        playback = LocalPlayback.get(this);
        // The session calls updateNotification whenever its state changes, so the buttons and
        // artwork follow playback.
        session = new LocalMediaSession(this, playback, activityIntent(), this::updateNotification);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.local_playback_channel),
                        NotificationManager.IMPORTANCE_LOW));
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The overload that takes a receiver flag exists from API 33. Older versions use the plain
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisy, filter);
        }
    }

    /**
     * Binding is not supported, so clients drive the service only through start commands.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotion happens only once. Later commands just repost through updateNotification or
        // perform their action.
        if (!foreground) {
            startForeground(NOTIFICATION_ID, notification());
            foreground = true;
        }
        // A null intent, or an unknown or missing action, still leaves the service in the
        // foreground but triggers nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (TOGGLE.equals(action)) playback.toggle();
            else if (PREVIOUS.equals(action)) playback.previous();
            else if (NEXT.equals(action)) session.next();
        }
        // The service is not restarted if the system kills it.
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Remember the playback state, noting whether Sonos output is in use.
        SonosPlayback sonos = SonosPlayback.get(this);
        // Passes true when Sonos output is enabled or currently busy.
        playback.rememberPlayback(sonos.enabled() || sonos.busy());
        super.onTaskRemoved(rootIntent);
    }

    private void updateNotification() {
        // Calling startForeground again with the same id replaces the posted notification.
        if (foreground) startForeground(NOTIFICATION_ID, notification());
    }

    private Notification notification() {
        LibraryScreen.LibraryItem item = playback.track();
        // LOADING counts as playing, so while a track loads the button shows pause and the
        // notification stays ongoing.
        boolean playing = playback.state() == LocalPlayback.State.PLAYING
                || playback.state() == LocalPlayback.State.LOADING;
        boolean previous = playback.hasPrevious();
        boolean next = playback.hasNext();
        // Actions are added in the order previous, toggle, next, so indices 0..count-1 cover every
        // shown button. With both previous and next available, count is 3 and the indices are
        // {0,1,2}. With only next available, they are {0,1}: toggle and next.
        int actionCount = 1 + (previous ? 1 : 0) + (next ? 1 : 0);
        int[] compactActions = new int[actionCount];
        for (int index = 0; index < compactActions.length; index++) compactActions[index] = index;
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(activityIntent())
                .setContentTitle(item == null ? getString(R.string.app_name) : item.title)
                .setContentText(item == null ? "" : item.subtitle)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.token())
                        .setShowActionsInCompactView(compactActions));
        if (session.artwork() != null) builder.setLargeIcon(session.artwork());
        if (previous) builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous,
                getString(R.string.player_previous_track), action(PREVIOUS)).build());
        int icon = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        int text = playing ? R.string.player_pause : R.string.player_play;
        builder.addAction(new Notification.Action.Builder(icon, getString(text), action(TOGGLE)).build());
        if (next) builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next,
                getString(R.string.player_next_track), action(NEXT)).build());
        return builder.build();
    }

    private PendingIntent activityIntent() {
        return PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * All three PendingIntents share request code 0. They remain distinct because their intents
     * differ by action.
     */
    private PendingIntent action(String action) {
        return PendingIntent.getService(this, 0,
                new Intent(this, LocalPlaybackService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onDestroy() {
        unregisterReceiver(noisy);
        session.release();
        super.onDestroy();
    }
}
