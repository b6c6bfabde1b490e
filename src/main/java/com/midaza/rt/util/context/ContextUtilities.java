package com.midaza.rt.util.context;

import java.util.StringTokenizer;

/**
 * A collection of utility functions that are useful when dealing with
 * context paths.
 */
public final class ContextUtilities
{
  /**
   * Partitions the given path into a string array. The number of
   * elements may be decreased by inhibitLastElements.
   *
   * @param path The context path to be partitioned.
   * @param inhibitLastElements Number of partition elements at
   * the end that should be inhibitted.
   */
  public static String[] partition(String path, int inhibitLastElements)
  {
    // A null path yields an empty array, so callers can iterate the result without a null check.
    if (path == null)
    {
      return new String[0];
    }

    StringTokenizer tokenizer;
    String[] parts;

    // Only the backslash separates elements, and StringTokenizer drops empty elements between
    // adjacent backslashes. For example, a\b\c with inhibitLastElements 1 gives {"a", "b"}.
    tokenizer = new StringTokenizer(path, "\\");
    parts = new String[tokenizer.countTokens() - inhibitLastElements];
    for (int i = 0; i < parts.length; i++)
    {
      parts[i] = tokenizer.nextToken();
    }
    return parts;
  }

  /**
   * Collates the path and the key to two string with each separated
   * by a backslash. If key is null, only the path is returned.
   *
   * @param path The path to be used.
   * @param key The key to be used.
   */
  public static String collate(String path, String key)
    {return key == null ? path : path + "\\" + key;}

  /**
   * Collates the path and the key to two string with each separated
   * by a backslash. If key is null, only the string-ified path
   * is returned. The path string array is used as the path.
   *
   * @param path The path to be used.
   * @param key The key to be used.
   */
  public static String collate(String[] path, String key)
  {
    // With no path elements there is no leading backslash: the result is the key alone, or "" when
    // the key is null too.
    if (path == null || path.length == 0)
    {
      return key == null ? "" : key;
    }

    String pathAsString = path[0];

    // Null elements are skipped because collate returns the path unchanged for a null key. For
    // example, {"a", "b"} with key "k" gives a\b\k.
    for (int i = 1; i < path.length; i++)
    {
      pathAsString = collate(pathAsString, path[i]);
    }

    return collate(pathAsString, key);
  }
}
