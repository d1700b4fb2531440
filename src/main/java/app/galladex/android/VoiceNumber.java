/*
 * Maps German speech transcripts to a choice from one to five, or to CANCEL, or to UNRECOGNIZED.
 * Each transcript is first lowercased, its punctuation turned into spaces, and a leading or
 * trailing "bitte" dropped. choose accepts ordinals, articles and "abbrechen".
 * chooseDuringAnnouncement reads only bare cardinals or "nummer" phrases. Interruption keeps the
 * last result across calls, so a choice counts only once two partials in a row agree.
 */
package app.galladex.android;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VoiceNumber {
  static final int CANCEL = -1;
  static final int UNRECOGNIZED = 0;

  static final List<String> WORDS = List.of("eins","zwei","drei","vier","fünf");
  private static final String CARDINAL = "1|eins|2|zwei|3|drei|4|vier|5|fünf|fuenf";
  private static final Pattern CHOICE_WORD =
      Pattern.compile("\\b(?:nummer|" + CARDINAL + ")\\b");
  private static final Pattern EXPLICIT_NUMBER =
      Pattern.compile("\\bnummer\\b(?: (" + CARDINAL + ")\\b)?");

  static int choose(List<String> alternatives, int count) {
    // A valid speech alternative may be redundant, but conflicting cardinals are
    // treated as unrecognized.
    int answer = UNRECOGNIZED;
    for (String alternative : alternatives) {
      int next = parse(alternative);
      if (next == UNRECOGNIZED) continue;
      if (answer != UNRECOGNIZED && answer != next) return UNRECOGNIZED;
      answer = next;
    }
    // CANCEL (-1) always passes this bound, but a number above count is rejected: with count 3,
    // "vier" gives 4 and so UNRECOGNIZED.
    return answer <= count ? answer : UNRECOGNIZED;
  }

  static boolean canInterruptAnnouncement(String spoken) {
    // Returns false once "nummer" or any cardinal appears as a whole word.
    return !CHOICE_WORD.matcher(normalized(spoken)).find();
  }

  static int chooseDuringAnnouncement(List<String> alternatives, int count) {
    if (alternatives.isEmpty()) return UNRECOGNIZED;
    int first = announcementNumber(alternatives.get(0));
    // Only the first alternative supplies the answer, and a CANCEL result fails the lower bound
    // here.
    if (first < 1 || first > count) return UNRECOGNIZED;
    for (int i = 1; i < alternatives.size(); i++) {
      int next = announcementNumber(alternatives.get(i));
      // Unrecognized alternatives are treated as compatible here.
      if (next != UNRECOGNIZED && next != first) return UNRECOGNIZED;
    }
    return first;
  }

  private static int announcementNumber(String transcript) {
    String words = normalized(transcript);
    Matcher command = EXPLICIT_NUMBER.matcher(words);
    // Without "nummer", the whole transcript must be exactly one cardinal.
    if (!command.find()) return cardinal(words);
    String number = command.group(1);
    // A bare or repeated "nummer" yields CANCEL, while "nummer drei" yields 3.
    return number == null || command.find() ? CANCEL : cardinal(number);
  }

  private static int cardinal(String words) {
    return switch (words) {
      case "1", "eins" -> 1;
      case "2", "zwei" -> 2;
      case "3", "drei" -> 3;
      case "4", "vier" -> 4;
      case "5", "fünf", "fuenf" -> 5;
      default -> UNRECOGNIZED;
    };
  }

  private static String normalized(String alternative) {
    // "Bitte, Zwei!" becomes "bitte zwei" and then "zwei".
    return alternative.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim()
        .replaceFirst("^bitte ", "").replaceFirst(" bitte$", "");
  }

  private static int parse(String alternative) {
    // One leading article or "nummer" is dropped, so "die zweite" becomes "zweite", which gives 2.
    String words = normalized(alternative).replaceFirst("^(?:nummer|die|der|das|den) ", "");
    return switch (words) {
      case "1", "eins", "ein", "eine", "erste", "ersten", "erstes" -> 1;
      case "2", "zwei", "zweite", "zweiten", "zweites" -> 2;
      case "3", "drei", "dritte", "dritten", "drittes" -> 3;
      case "4", "vier", "vierte", "vierten", "viertes" -> 4;
      case "5", "fünf", "fuenf", "fünfte", "fünften", "fünftes" -> 5;
      case "abbrechen" -> CANCEL;
      default -> UNRECOGNIZED;
    };
  }

  static final class Interruption {
    private final int count;
    private int previous;

    Interruption(int count) {
      this.count = count;
    }

    boolean stablePartial(List<String> matches) {
      int next = VoiceNumber.chooseDuringAnnouncement(matches, count);
      // previous starts at 0, so the first call is never stable.
      boolean stable = next > 0 && next == previous;
      previous = next;
      return stable;
    }
  }
}
