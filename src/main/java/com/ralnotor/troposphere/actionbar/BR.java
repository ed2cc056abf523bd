/*
 * Integer ids 0 through 6, one per binding variable name, in alphabetical order with _all first at
 * 0.
 */
package com.ralnotor.troposphere.actionbar;

public class BR {
  public static final int _all = 0;

  public static final int controller = 1;

  public static final int dismissListener;

  public static final int env = 3;

  public static final int handler;

  public static final int section;

  public static final int url = 6;

  static {
    dismissListener = 2;
    handler = 4;
    section = 5;
  }
}
