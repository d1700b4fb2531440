/*
 * Parses search text of the form free words plus @Field: value terms. parse() separates the free
 * text, the terms and any unfinished @prefix still being typed. Parsed.criteria() turns the terms
 * into query filters once each name except the year has been resolved to a Choice. format() writes
 * the terms back as text. Names are compared after trimming, NFC normalisation and root-locale
 * lowercasing.
 */
package app.galladex.android;

import androidx.annotation.Nullable;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class LibrarySearch {
  static final List<String> FIELDS = List.of("Artist", "Album", "Year", "Genre");
  private static final Pattern TERM = Pattern.compile(
      "(?:^|\\s)@([a-z][a-z0-9]*)\\s*:", Pattern.CASE_INSENSITIVE);
  private static final Pattern PREFIX = Pattern.compile(
      "(?:^|\\s)@([a-z]*)$", Pattern.CASE_INSENSITIVE);
  private static final Pattern YEAR = Pattern.compile("[1-9][0-9]{0,3}");

  static final class Parsed {
    final String text;
    final String prefix;
    final String error;
    final Map<String, String> terms;

    Parsed(String text, String prefix, String error, Map<String, String> terms) {
      this.text = text;
      this.prefix = prefix;
      this.error = error;
      this.terms = terms;
    }

    @Nullable
    Criteria criteria(Map<String, Choice> resolved) {
      // No criteria exist while a parse error stands or an @prefix is pending; text ending in a
      // bare '@' gives an empty, non-null prefix.
      if (error != null || prefix != null) return null;
      var filters = new LinkedHashMap<String, Object>();
      for (var entry : terms.entrySet()) {
        var field = entry.getKey();
        var name = entry.getValue();
        if (field.equals("Year")) {
          if (!validYear(name)) return null;
          filters.put("year", Integer.parseInt(name));
          continue;
        }
        var choice = resolved.get(field);
        // The resolved choice must still match the typed name, so editing a name after picking it
        // voids the criteria until it is resolved again.
        if (name.isEmpty() || choice == null || !sameName(choice.title, name)) return null;
        switch (field) {
          // Artists without an id are filtered by their title as a tag.
          case "Artist" -> filters.put(choice.id == null ? "artistTag" : "artistId",
              choice.id == null ? choice.title : choice.id);
          case "Album" -> filters.put("albumId", choice.id);
          case "Genre" -> filters.put("genre", choice.title);
          default -> throw new IllegalArgumentException("Unknown library filter");
        }
      }
      return new Criteria(text, filters);
    }
  }

  static final class Choice {
    @Nullable final String id;
    final String title;
    final String year;

    Choice(@Nullable String id, String title, String year) {
      this.id = id;
      this.title = title;
      this.year = year;
    }

    static Choice read(JSONObject value) {
      // JSONObject.isNull is also true for a missing key, so an absent id becomes null and an
      // absent year becomes empty.
      return new Choice(
          value.isNull("id") ? null : value.optString("id", null),
          value.optString("title"),
          value.isNull("year") ? "" : value.optString("year"));
    }

    String label(boolean includeId) {
      var suffix = year.isEmpty() ? title : title + " · " + year;
      // Title Blue, year 1959 and id abcdef0123456789 give 'Blue · 1959 · 23456789'; an id of 8
      // characters or fewer is shown whole.
      return includeId && id != null
          ? suffix + " · " + id.substring(Math.max(0, id.length() - 8))
          : suffix;
    }
  }

  static final class Criteria {
    static final Criteria EMPTY = new Criteria("", Collections.emptyMap());
    final String text;
    final Map<String, Object> filters;

    Criteria(String text, Map<String, Object> filters) {
      this.text = text;
      this.filters = Collections.unmodifiableMap(new LinkedHashMap<>(filters));
    }

    JSONObject json() {
      return new JSONObject(filters);
    }

    @Override
    public boolean equals(@Nullable Object other) {
      return other instanceof Criteria value
          && text.equals(value.text)
          && filters.equals(value.filters);
    }

    @Override
    public int hashCode() {
      return Objects.hash(text, filters);
    }
  }

  static Parsed parse(String text, List<String> available) {
    if (available.isEmpty()) {
      // With no filter fields available, the whole trimmed text is free text and any @ token stays
      // literal.
      return new Parsed(text.trim(), null, null, new LinkedHashMap<>());
    }
    var prefix = PREFIX.matcher(text);
    var activePrefix = prefix.find() ? prefix.group(1) : null;
    // With fields Artist and Album, 'blue @artist: Miles @al' gives prose 'blue', terms
    // {Artist=Miles} and prefix 'al', because the trailing ' @al' ends the last term.
    var activeStart = activePrefix == null ? text.length() : prefix.start();
    var matcher = TERM.matcher(text);
    var prose = text.substring(0, activeStart).trim();
    var terms = new LinkedHashMap<String, String>();
    var found = matcher.find();
    if (found) prose = text.substring(0, matcher.start()).trim();
    while (found) {
      var requested = matcher.group(1);
      // Matching ignores case, but the key uses the available spelling, so @ARTIST: is stored as
      // Artist.
      var field = available.stream()
          .filter(value -> value.equalsIgnoreCase(requested))
          .findFirst()
          .orElse(null);
      if (field == null) {
        // Errors return the terms gathered so far; a repeated field also stops parsing.
        return new Parsed(prose, null, "Unknown filter: @" + requested, terms);
      }
      if (terms.containsKey(field)) {
        return new Parsed(prose, null, "Choose one " + field + ".", terms);
      }
      var start = matcher.end();
      found = matcher.find();
      var end = found ? matcher.start() : activeStart;
      terms.put(field, text.substring(start, Math.max(start, end)).trim());
    }
    return new Parsed(prose, activePrefix, null, terms);
  }

  static String format(String text, Map<String, String> terms) {
    var parts = new ArrayList<String>();
    if (!text.isEmpty()) parts.add(text);
    terms.forEach((field, value) -> parts.add("@" + field + ": " + value));
    return String.join(" ", parts);
  }

  static boolean validYear(String value) {
    // Accepts 1 to 9999 without leading zeros, so '0', '0199' and '19999' fail.
    return YEAR.matcher(value).matches();
  }

  static boolean sameName(String left, String right) {
    return normalize(left).equals(normalize(right));
  }

  static String normalize(String value) {
    var nfc = Normalizer.normalize(value.trim(), Normalizer.Form.NFC);
    // Locale.ROOT keeps lowercasing independent of the device language, for example Turkish dotted
    // and dotless i rules.
    return nfc.toLowerCase(Locale.ROOT);
  }
}
