/*
 * Empty subclass of the shared TroposphereActivity for this package.
 */
package com.ralnotor.troposphere.mycme;

public class TroposphereActivity extends com.ralnotor.troposphere.TroposphereActivity {
}
