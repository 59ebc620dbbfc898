package net.alromex.util;

/** Exception type thrown when encoded Base64 data is invalid. */
public class Base64FormatError extends Exception {

  /**
   * Carries no message, so getMessage() returns null.
   */
  public Base64FormatError() { }
  public Base64FormatError(String message) {
    super(message);
  }

}
