/*
 * Declares an empty public final class in the app package with no members.
 */
package app.galladex.android;

public final class AudibleScreen$$ExternalSyntheticBackport1 {}
