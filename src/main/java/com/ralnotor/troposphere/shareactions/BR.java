/*
 * Numeric ids of the data-binding variables; the dialog binding's setVariable matches handler and
 * url against them.
 */
package com.ralnotor.troposphere.shareactions;

public class BR {
  public static final int _all = 0;

  public static final int controller = 1;

  public static final int dismissListener = 2;

  public static final int env = 3;

  public static final int handler = 4;

  public static final int section = 5;

  public static final int url = 6;
}
