package com.ralnotor.troposphere;

/**
  Data binding variable ids used in the layout files.
 */
public class BR {
  /**
   * Ids must match the generated layout bindings. 0 stands for all variables at once.
   */
  public static final int _all = 0;

  public static final int controller = 1;

  public static final int dismissListener = 2;

  public static final int env = 3;

  public static final int handler = 4;

  public static final int section = 5;

  public static final int url = 6;
}
