package com.ralnoro.webapp.input.screening;

import java.util.Arrays;
import java.util.List;

/**
 * The InputScreener provides a mechanism for removing potentially harmful
 * characters from user input. Having raw user input reflected back to the
 * screen without ensuring the integrity of the characters means that
 * applications are susceptible to JavaScript-based hijacking. Neatly encoding
 * the input to HTML-safe equivalents is ideal, but impractical because there
 * are many HTML components that perform some type of screening to begin with.
 * Screening the input to remove any potentially harmful input is necessary.
 */
public class InputScreener {

  private static final String[] SCREENED_CHARS = new String[] { "<", ">",
      "\\(", "\\)", "\"" };

  /**
   * Screen for invalid chars and remove, return a String with valid chars only.
   * 
   * @param input the String to screen
   * @return the String with the invalid chars removed
   */
  public static String screen(String input) {
    if (input == null) return null;
    String temp = input;
    for (int x = 0; x < SCREENED_CHARS.length; x++) {
        temp = temp.replaceAll(SCREENED_CHARS[x], "");
    }
    return temp;
  }

  /**
   * Screen for invalid chars and remove, return a String with valid chars only.
   * The skipChars parameter allows a user to filter <I>some</I> characters out
   * of the default screen, leaving the other characters in tact. If you truly
   * want to allow all characters, simply don't use the InputScreener.
   * 
   * @param input the String to screen
   * @param skipChars the chars to skip
   * @return the String with the invalid chars removed
   */
  public static String screen(String input, String[] skipChars) {
    if (input == null) return null;
    if (skipChars == null || skipChars.length == 0) return screen(input);
    // populate a List with skipChars to be used with the contains() method.
    List skipCharList = Arrays.asList(skipChars);
    // Remove every screened pattern from the input unless the character it
    // screens is in the skipChars list.
    String temp = input;
    for (int x = 0; x < SCREENED_CHARS.length; x++) {
      if (!skipCharList.contains(SCREENED_CHARS[x].replace("\\", ""))) {
          temp = temp.replaceAll(SCREENED_CHARS[x], "");
      }
    }
    return temp;
  }

}
