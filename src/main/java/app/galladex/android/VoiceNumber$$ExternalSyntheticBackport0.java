/*
 * Declares an empty final class in the app package, with no members.
 */
package app.galladex.android;

public final class VoiceNumber$$ExternalSyntheticBackport0 {
}
