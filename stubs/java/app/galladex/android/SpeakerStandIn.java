/*
 * Stand-in for the phone's speaker, which Robolectric lacks: Robolectric's AudioTrack takes every
 * frame at once, so a player would run ahead of the clock. This one plays the frames written to it
 * at their sample rate on the app's clock, so positions, listening time and track ends keep time.
 */
package app.galladex.android;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class SpeakerStandIn extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  /** Frames played before the current stretch of playing, and when that stretch began (or -1). */
  private long played;
  private long playingSince = -1;

  private long played() {
    long now = playingSince < 0 ? 0 : (SystemClock.elapsedRealtime() - playingSince) * track.getSampleRate() / 1000;
    return Math.min(super.getPlaybackHeadPosition(), played + now);
  }

  @Implementation
  @Override
  protected int getPlaybackHeadPosition() {
    return (int) played();
  }

  @Implementation
  @Override
  protected void play() {
    super.play();
    if (playingSince < 0) playingSince = SystemClock.elapsedRealtime();
  }

  @Implementation
  protected void pause() {
    played = played();
    playingSince = -1;
    Shadow.directlyOn(track, AudioTrack.class, "pause");
  }

  @Implementation
  @Override
  protected void flush() {
    super.flush();
    played = 0;
    if (playingSince >= 0) playingSince = SystemClock.elapsedRealtime();
  }
}
