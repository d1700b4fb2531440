/*
 * Declares an empty public final class with no fields or methods.
 */
package app.galladex.android;

public final class VoiceDialog$$ExternalSyntheticBackport2 {
}
