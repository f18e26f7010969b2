package io.miviVia.subscription;

/**
 * Flag to indicate which type of Application has connected to MiviVia Core. 0 means Unknown.
 */
public enum ApplicationType {
  /**
   * Keep unknown first so it stays ordinal 0, as the note above states.
   */
  unknown, TestClient, Thing, MiviViaCore, SOCIETY, MiviViaChat, MiviViaShell, MiviViaFiles;
}
