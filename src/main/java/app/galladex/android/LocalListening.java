/*
 * Adds up played milliseconds from pairs of position and clock samples and reports once when they
 * reach a given share of the duration.
 */
package app.galladex.android;

final class LocalListening {
  private long position;
  private long time = -1, listened;
  private boolean qualified;

  void anchor(long position, long time) {
    this.position = position;
    this.time = time;
  }

  void suspend() {
    time = -1;
  }

  boolean sample(long position, long time, long duration, int completionPercent) {
    var elapsed = time - this.time;
    var jump = position - this.position;
    // From an anchored sample, 1000 ms elapsed with a 1200 ms advance adds 1000, while a 3000 ms
    // seek adds nothing.
    if (!qualified && this.time >= 0 && elapsed > 0 && jump >= 0 && jump <= 1500 + elapsed)
      listened += Math.min(jump, elapsed);
    anchor(position, time);
    if (qualified || duration <= 0 || completionPercent <= 0
      || listened * 100 < completionPercent * duration) return false;
    qualified = true;
    return true;
  }

  long listenedMs() {
    return listened;
  }
}
