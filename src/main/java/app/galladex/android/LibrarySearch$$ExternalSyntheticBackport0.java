/*
 * Declares an empty public final class with no members.
 */
package app.galladex.android;

public final class LibrarySearch$$ExternalSyntheticBackport0 {
}
