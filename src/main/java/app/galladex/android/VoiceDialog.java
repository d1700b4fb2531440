/*
 * Runs one voice search at a time: start() builds the dialog, recognizer and German speech output,
 * and the first listen() waits until the speech engine has loaded German. A heard query goes
 * through search() to the Resolver, and show() turns the reply into buttons and a spoken list.
 * heard() then takes a number, a cancel word or a new query, and choose() either searches again
 * with the chosen artist or hands the track to the Player. The generation counter is the state
 * every callback checks. close() and start() bump it, so answers from an earlier run or an earlier
 * dialog are dropped. The flags choosing and announcing pick which of heard()'s three branches
 * applies.
 */
package app.galladex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The microphone's dialog: it listens in German, hands the heard alternatives to the resolver,
 * shows and reads the reply's choices (tracks, or artists to narrow the search), and takes a
 * spoken number or a tap. A chosen artist goes back to the resolver as selectedArtist, a chosen
 * track to the player. Every callback carries the generation it was started under, so close()
 * or a new start() makes late answers stale.
 */
final class VoiceDialog {
  /**
   * Receives the latest recognizer alternatives, the artist chosen from an earlier reply (null for
   * a plain query) and whether to search artist words. It passes back a reply with "tracks" and/or
   * "artists" arrays, or null, which show() reports as a failed search.
   */
  interface Resolver {
    void resolve(List<String> alternatives, JSONObject selectedArtist, boolean searchArtistWords,
        Consumer<JSONObject> result);
  }

  /**
   * Gets the chosen track's id and a supplier that stays true only while the dialog is still on
   * the generation of the request. The result is true when playback started, which closes the
   * dialog; false leaves it open with a failure message.
   */
  interface Player {
    void play(String trackId, BooleanSupplier current, Consumer<Boolean> result);
  }

  /**
   * Its length caps a reply at five choices, and index i holds the spoken line for choice i + 1.
   */
  private static final int[] TRACK_LINES = {R.string.voice_dialog_first_choice,
      R.string.voice_dialog_second_choice, R.string.voice_dialog_third_choice,
      R.string.voice_dialog_fourth_choice, R.string.voice_dialog_fifth_choice};
  /**
   * Read with the same index as TRACK_LINES, so it must have at least as many entries.
   */
  private static final int[] ARTIST_LINES = {R.string.voice_dialog_first_artist,
      R.string.voice_dialog_second_artist, R.string.voice_dialog_third_artist,
      R.string.voice_dialog_fourth_artist, R.string.voice_dialog_fifth_artist};

  private final Activity activity;
  private AlertDialog dialog;
  private TextView status, transcript;
  private LinearLayout choiceViews;
  private SpeechRecognizer recognizer;
  private TextToSpeech speech;
  /**
   * announcing is true while the choices are being read aloud. choosing is true while a reply's
   * choices wait for a number or a tap. Both are set together in show(), and announcing is cleared
   * first when the reading ends.
   */
  private boolean speechReady, announcing, choosing;
  /**
   * Bumped by close(), which start() also calls before taking its own value. Example: at 3,
   * close() makes it 4 and start() takes 5, so callbacks holding 3 or 4 do nothing.
   */
  private int generation;
  /**
   * context holds the titles used to bias query recognition. alternatives holds the last heard
   * query's matches, which every search, including a retry and an artist narrowing, passes to the
   * resolver.
   */
  private List<String> context = List.of(), alternatives = List.of();
  private Resolver resolver;
  private Player player;
  /** The reply's tracks or artists, at most five; empty while a query is asked for. */
  private final List<JSONObject> choices = new ArrayList<>();
  /**
   * True when the reply had no tracks, so choices hold artists read by "name" rather than tracks
   * read by "title" and "artist".
   */
  private boolean artistChoices;
  /**
   * Made fresh for each reading with the current choice count, and consulted only by partial
   * results while announcing.
   */
  private VoiceNumber.Interruption interruption;

  VoiceDialog(Activity activity) {
    this.activity = activity;
  }

  static boolean recognitionAvailable(Context context) {
    return SpeechRecognizer.isRecognitionAvailable(context);
  }

  /**
   * Tears down any earlier run first, so its recognizer, speech engine and dialog are released and
   * its callbacks become stale before new ones are made.
   */
  void start(List<String> context, Resolver resolver, Player player) {
    close();
    final int started = ++generation;
    this.context = context;
    this.resolver = resolver;
    this.player = player;
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    // Turns 20 dp into pixels. At density 2.0 this gives 40 px at the sides and 20 px at the top.
    int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
    content.setPadding(padding, padding / 2, padding, 0);
    status = new TextView(activity);
    transcript = new TextView(activity);
    choiceViews = new LinearLayout(activity);
    choiceViews.setOrientation(LinearLayout.VERTICAL);
    content.addView(status);
    content.addView(transcript);
    content.addView(choiceViews);
    status.setText(R.string.voice_dialog_preparing);
    // The cancel button has no listener of its own: it only dismisses, and the dismiss listener
    // below then closes.
    dialog = new AlertDialog.Builder(activity).setTitle(R.string.voice_dialog_title).setView(content)
        .setNegativeButton(android.R.string.cancel, null).create();
    // Closes only if this dialog is still current. close() bumps the generation before it
    // dismisses, so its own dismiss comes back here and does not close a second time.
    dialog.setOnDismissListener(shown -> { if (generation == started) close(); });
    dialog.show();
    // Created now but first started from the speech engine's init callback, so nothing is heard
    // before German output is ready.
    recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
    recognizer.setRecognitionListener(new Listener(started));
    // The init result is handled on the UI thread, and only for the run it was started under. A
    // failed engine or missing German data leaves the dialog open with a message and never starts
    // listening.
    speech = new TextToSpeech(activity, result -> activity.runOnUiThread(() -> {
      if (generation != started) return;
      if (result != TextToSpeech.SUCCESS) { fail(R.string.voice_dialog_voice_missing); return; }
      int language = speech.setLanguage(Locale.GERMANY);
      if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
        fail(R.string.voice_dialog_language_missing);
        return;
      }
      speechReady = true;
      listen();
    }));
    // Progress callbacks are moved to the UI thread. Any finished utterance, the choice list or a
    // re-prompt, calls announced(), which acts only while announcing is set.
    speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String utterance) {}

      @Override public void onDone(String utterance) {
        activity.runOnUiThread(() -> { if (generation == started) announced(); });
      }

      @Override public void onError(String utterance) {
        activity.runOnUiThread(() -> { if (generation == started) fail(R.string.voice_dialog_output_error); });
      }
    });
  }

  /**
   * Bumps the generation first so every pending recognizer, speech, resolver or player callback is
   * ignored, then releases everything. A second call finds the fields null and only bumps the
   * generation again.
   */
  void close() {
    generation++;
    speechReady = announcing = choosing = false;
    choices.clear();
    if (recognizer != null) recognizer.destroy();
    recognizer = null;
    if (speech != null) speech.shutdown();
    speech = null;
    if (dialog != null) dialog.dismiss();
    dialog = null;
  }

  /** Starts the recognizer, biased to the titles on screen for a query and to the numbers for a choice. */
  private void listen() {
    // close() nulls the recognizer, so a late call after closing does nothing.
    if (recognizer == null) return;
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    // The biasing extra is only added on API 33 and later. Older devices listen without it.
    if (Build.VERSION.SDK_INT >= 33) {
      intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS,
          new ArrayList<>(choosing ? VoiceNumber.WORDS : context));
    }
    // Stops any running session before the new one starts, since this is also called while a
    // session from the reading is open.
    recognizer.cancel();
    recognizer.startListening(intent);
    // While the choices are read, the reading status stays on screen.
    if (!announcing) status.setText(choosing ? R.string.voice_dialog_listening_choice : R.string.voice_dialog_listening);
  }

  /**
   * Leaves the dialog open with the message and the choice buttons, and leaves choosing unchanged,
   * so taps on shown choices still work.
   */
  private void fail(int message) {
    if (recognizer != null) recognizer.cancel();
    announcing = false;
    if (status != null) status.setText(message);
  }

  /**
   * Old buttons and choices are cleared before the resolver is asked, so a tap or spoken number
   * cannot pick from the previous reply. A reply that arrives after close() or a new start() is
   * dropped.
   */
  private void search(JSONObject selectedArtist, boolean artistWords, String shown) {
    final int asked = generation;
    choosing = false;
    choices.clear();
    choiceViews.removeAllViews();
    status.setText(activity.getString(selectedArtist != null ? R.string.voice_dialog_searching_artist
        : artistWords ? R.string.voice_dialog_searching_words : R.string.voice_dialog_searching, shown));
    resolver.resolve(alternatives, selectedArtist, artistWords, reply -> {
      if (generation == asked) show(reply, artistWords);
    });
  }

  /** Shows the resolver's reply: up to five tracks or artists, read aloud while listening for a number. */
  private void show(JSONObject reply, boolean artistWords) {
    if (reply == null) { fail(R.string.voice_dialog_search_failed); return; }
    JSONArray tracks = reply.optJSONArray("tracks"), artists = reply.optJSONArray("artists");
    // Artists are used only when tracks are missing or empty. For example
    // {"tracks":[],"artists":[a,b]} gives two artist choices.
    artistChoices = tracks == null || tracks.length() == 0;
    JSONArray found = artistChoices ? artists : tracks;
    // Entries that are not objects are skipped and do not count toward the cap of five.
    for (int i = 0; found != null && i < found.length() && choices.size() < TRACK_LINES.length; i++) {
      if (found.optJSONObject(i) != null) choices.add(found.optJSONObject(i));
    }
    // An empty result offers one retry that searches the first alternative as artist words. That
    // retry passes artistWords true, so a second empty result shows no button.
    if (choices.isEmpty()) {
      fail(R.string.voice_dialog_no_result);
      if (artistWords) return;
      Button retry = new Button(activity);
      retry.setText(R.string.voice_dialog_retry_artist_words);
      retry.setOnClickListener(view -> search(null, true, alternatives.get(0)));
      choiceViews.addView(retry);
      return;
    }
    // Builds one button and one spoken line per choice, then a closing prompt naming the highest
    // number. With three choices that is WORDS.get(2), the word for three.
    StringBuilder reading = new StringBuilder();
    for (int i = 0; i < choices.size(); i++) {
      final int chosen = i + 1;
      String name = choices.get(i).optString(artistChoices ? "name" : "title");
      Button choice = new Button(activity);
      choice.setText(activity.getString(R.string.voice_dialog_choice_label, chosen,
          artistChoices ? name : name + " · " + choices.get(i).optString("artist")));
      choice.setOnClickListener(view -> choose(chosen));
      choiceViews.addView(choice);
      reading.append(artistChoices ? activity.getString(ARTIST_LINES[i], name)
          : activity.getString(TRACK_LINES[i], name, choices.get(i).optString("artist"))).append(' ');
    }
    reading.append(choices.size() == 1 ? activity.getString(R.string.voice_dialog_say_one)
        : activity.getString(R.string.voice_dialog_say_number, VoiceNumber.WORDS.get(choices.size() - 1)));
    // Both flags are set before speaking and listening, so listen() keeps the reading status and
    // partial results are checked for a spoken number.
    choosing = announcing = true;
    interruption = new VoiceNumber.Interruption(choices.size());
    status.setText(activity.getString(R.string.voice_dialog_reading_choices) + " "
        + activity.getString(R.string.voice_dialog_interruptible_choices));
    // QUEUE_FLUSH drops anything still being spoken. This utterance's completion calls
    // announced().
    speech.speak(reading.toString(), TextToSpeech.QUEUE_FLUSH, null, "choices");
    // Listening starts during the reading so a number or a new query can interrupt it.
    listen();
  }

  /**
   * Runs only when a reading ends without interruption. It restarts listening for a number and
   * then overwrites the status that listen() just set.
   */
  private void announced() {
    if (!announcing) return;
    announcing = false;
    listen();
    status.setText(activity.getString(R.string.voice_dialog_listening_choice) + " "
        + activity.getString(R.string.voice_dialog_tap_choice));
  }

  /** A choice by number, 1 to the count: an artist narrows the search, a track is played. */
  private void choose(int number) {
    // Ignores stale taps: after a track is handed to the player, or after a new search clears the
    // choices, choosing is false or the number is out of range.
    if (!choosing || number < 1 || number > choices.size()) return;
    if (speech != null) speech.stop();
    if (recognizer != null) recognizer.cancel();
    announcing = false;
    JSONObject chosen = choices.get(number - 1);
    // Narrows by artist: search() resets choosing and keeps the current alternatives, now with the
    // chosen artist.
    if (artistChoices) { search(chosen, false, chosen.optString("name")); return; }
    choosing = false;
    final int asked = generation;
    status.setText(R.string.voice_dialog_loading_track);
    // The supplier lets the player check that the dialog is still on this request. Once close() or
    // a new start() bumps the generation, the result is ignored.
    player.play(chosen.optString("id"), () -> generation == asked, played -> {
      if (generation != asked) return;
      if (played) close();
      else status.setText(R.string.voice_dialog_playback_failed);
    });
  }

  /**
   * Three cases. Before a reply, the words are a query. During the reading, only a clear number or
   * a new query counts. After the reading, a number chooses, a cancel word closes and anything
   * else repeats the prompt.
   */
  private void heard(List<String> matches) {
    if (!choosing) {
      alternatives = matches;
      transcript.setText(activity.getString(R.string.voice_dialog_transcript, matches.get(0)));
      search(null, false, matches.get(0));
      return;
    }
    if (announcing) {
      int number = VoiceNumber.chooseDuringAnnouncement(matches, choices.size());
      // A number recognized during the reading picks that choice right away, and choose() stops
      // the reading.
      if (number > 0) { choose(number); return; }
      // Words that name no choice are a new query, so they stop the reading and are searched.
      if (VoiceNumber.canInterruptAnnouncement(matches.get(0))) {
        speech.stop();
        announcing = choosing = false;
        // With choosing now false, this call takes the query branch and searches the words.
        heard(matches);
        return;
      }
      // Neither a number nor a new query: the reading goes on and listening restarts.
      listen();
      return;
    }
    int number = VoiceNumber.choose(matches, choices.size());
    if (number == VoiceNumber.CANCEL) close();
    else if (number > 0) choose(number);
    else {
      // The re-prompt does not set announcing, so its completion does not restart listening. The
      // listen() below does that.
      speech.speak(choices.size() == 1 ? activity.getString(R.string.voice_dialog_say_one)
          : activity.getString(R.string.voice_dialog_say_number, VoiceNumber.WORDS.get(choices.size() - 1)),
          TextToSpeech.QUEUE_FLUSH, null, "prompt");
      listen();
    }
  }

  /**
   * Holds the generation it was made for, so events from a recognizer of an earlier run are
   * ignored.
   */
  private final class Listener implements RecognitionListener {
    private final int started;

    Listener(int started) {
      this.started = started;
    }

    @Override public void onResults(Bundle results) {
      List<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      if (generation != started) return;
      // An empty result is handled like a recognizer no-match.
      if (matches == null || matches.isEmpty()) onError(SpeechRecognizer.ERROR_NO_MATCH);
      else heard(matches);
    }

    @Override public void onPartialResults(Bundle partial) {
      List<String> matches = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      // Partial results only matter during the reading, and only while this listener is current.
      if (generation != started || !announcing || matches == null || matches.isEmpty()) return;
      // A partial counts once it is stable. choose() then rejects a result outside 1 to the count,
      // so an unrecognized partial does nothing.
      if (interruption.stablePartial(matches)) choose(VoiceNumber.chooseDuringAnnouncement(matches, choices.size()));
    }

    @Override public void onEndOfSpeech() {
      if (generation == started && !announcing) status.setText(R.string.voice_dialog_processing);
    }

    @Override public void onError(int error) {
      if (generation != started) return;
      // After the reading, a recognizer error stops voice input, and the shown buttons remain the
      // way to choose. Errors during the reading are ignored, because the reading's end restarts
      // listening.
      if (choosing && !announcing) status.setText(R.string.voice_dialog_tap_choice);
      else if (!announcing && (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) {
        // Nothing was made out of the query: the dialog asks for it again and listens once more.
        listen();
        // Set after listen(), which would otherwise replace it with the plain listening text.
        status.setText(R.string.voice_dialog_no_match);
      } else if (!announcing) fail(R.string.voice_dialog_no_match);
    }

    @Override public void onReadyForSpeech(Bundle parameters) {}

    @Override public void onBeginningOfSpeech() {}

    @Override public void onRmsChanged(float level) {}

    @Override public void onBufferReceived(byte[] buffer) {}

    @Override public void onEvent(int type, Bundle parameters) {}
  }
}
