/*
 * Links a LocalPlayback to a platform media session so that system controls can drive it and show
 * its state. Transport callbacks call into playback. The listener runs update, which copies track,
 * state, position, actions and cover into the session but republishes only what changed. Cover art
 * loads in the background, and notificationChanged runs whenever what a notification shows
 * changes. release detaches the listener, cancels a pending cover load and frees the session.
 */
package app.galladex.android;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

final class LocalMediaSession {
  private final MediaSession session;
  private final LocalPlayback playback;
  private final Runnable notificationChanged;
  private final LocalPlayback.Listener listener = this::update;
  private LibraryScreen.LibraryItem displayedTrack;
  private Bitmap artwork;
  private String artworkPath = "";
  /**
   * -1 matches none of the values state() returns, so the first update always publishes a playback
   * state.
   */
  private int displayedState = -1, displayedPosition, displayedDuration;
  private long displayedActions, displayedSeek;

  LocalMediaSession(Context context, LocalPlayback playback, PendingIntent sessionActivity,
                    Runnable notificationChanged) {
    this.playback = playback;
    this.notificationChanged = notificationChanged;
    session = new MediaSession(context, "Galladex");
    session.setSessionActivity(sessionActivity);
    session.setCallback(new MediaSession.Callback() {
      @Override
      public void onPlay() {
        // Play only toggles from a state that is neither playing nor loading, so a repeated play
        // request never pauses.
        if (playback.state() != LocalPlayback.State.PLAYING
          && playback.state() != LocalPlayback.State.LOADING) playback.toggle();
      }

      @Override
      public void onPause() {
        playback.pause();
      }

      @Override
      public void onSkipToNext() {
        next();
      }

      @Override
      public void onSkipToPrevious() {
        playback.previous();
      }

      @Override
      public void onSeekTo(long position) {
        // Clamps the long into int range before the cast, so a negative position becomes 0 and a
        // huge one stops at Integer.MAX_VALUE instead of overflowing.
        playback.seek((int) Math.max(0, Math.min(Integer.MAX_VALUE, position)));
      }
    });
    playback.addListener(listener);
    // Publishing before activation means the session never becomes active without a state.
    update();
    session.setActive(true);
  }

  MediaSession.Token token() {
    return session.getSessionToken();
  }

  Bitmap artwork() {
    return artwork;
  }

  void next() {
    if (playback.hasNext()) playback.next();
  }

  void release() {
    playback.removeListener(listener);
    playback.cancelArtwork();
    session.release();
  }

  private int state() {
    if (playback.track() == null) return PlaybackState.STATE_NONE;
    // Buffering takes precedence over the playback state. Any state other than playing, ended or
    // error is reported as paused.
    if (playback.isBuffering()) return PlaybackState.STATE_BUFFERING;
    return switch (playback.state()) {
      case PLAYING -> PlaybackState.STATE_PLAYING;
      case ENDED -> PlaybackState.STATE_STOPPED;
      case ERROR -> PlaybackState.STATE_ERROR;
      default -> PlaybackState.STATE_PAUSED;
    };
  }

  private void update() {
    var track = playback.track();
    var state = state();
    var position = track == null ? 0 : playback.position();
    var duration = track == null ? 0 : playback.duration();
    var seekRevision = playback.seekRevision();
    var actions = track == null ? 0L : (PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
      | PlaybackState.ACTION_PLAY_PAUSE
      | (playback.canSeek() ? PlaybackState.ACTION_SEEK_TO : 0L)
      | (playback.hasPrevious() ? PlaybackState.ACTION_SKIP_TO_PREVIOUS : 0L)
      | (playback.hasNext() ? PlaybackState.ACTION_SKIP_TO_NEXT : 0L));
    var itemChanged = track != displayedTrack;
    var durationChanged = duration != displayedDuration;
    var controlsChanged = state != displayedState || actions != displayedActions;
    var coverPath = track == null ? "" : track.cover;
    var coverChanged = !coverPath.equals(artworkPath);
    // Dropping the old bitmap before metadata is republished keeps the previous track's cover off
    // the new track.
    if (coverChanged) {
      artworkPath = coverPath;
      artwork = null;
    }
    displayedTrack = track;
    displayedDuration = duration;
    if (itemChanged || durationChanged) publishMetadata();
    // Position alone triggers a publish only after drifting at least 2 s from the last published
    // value. For example, 10,000 to 11,500 ms is skipped, but 12,000 publishes. A new seek
    // revision always publishes.
    if (itemChanged || durationChanged || controlsChanged || seekRevision != displayedSeek
      || Math.abs(position - displayedPosition) >= 2_000) {
      displayedState = state;
      displayedActions = actions;
      displayedPosition = position;
      displayedSeek = seekRevision;
      session.setPlaybackState(new PlaybackState.Builder()
        .setActions(actions).setState(state, position, state == PlaybackState.STATE_PLAYING ? 1 : 0)
        .build());
    }
    if (coverChanged) {
      playback.loadArtwork(coverPath, bitmap -> {
        // A failed load leaves the metadata without art and the notification untouched.
        if (bitmap == null) return;
        artwork = bitmap;
        publishMetadata();
        notificationChanged.run();
      });
    }
    if (itemChanged || controlsChanged) {
      notificationChanged.run();
    }
  }

  private void publishMetadata() {
    if (displayedTrack == null) {
      session.setMetadata(null);
      return;
    }
    var builder = new MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, displayedTrack.trackId)
      .putString(MediaMetadata.METADATA_KEY_TITLE, displayedTrack.title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, displayedTrack.subtitle);
    // Duration is left out when unknown (zero or less) rather than published as 0.
    if (displayedDuration > 0)
      builder.putLong(MediaMetadata.METADATA_KEY_DURATION, displayedDuration);
    if (artwork != null) builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
    session.setMetadata(builder.build());
  }
}
