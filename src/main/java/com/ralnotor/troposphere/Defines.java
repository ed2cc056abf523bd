/*
 * Build-time constants: target names, the expansion files flag, the start URL that BaseActivity
 * gives Utils.realUrl, a version string, two empty byte arrays and a string constant.
 */
package com.ralnotor.troposphere;

public class Defines {
    public static final String TARGET = "release";
    public static final String BUILD_TARGET = "release";
    public static final boolean HAS_EXPANSION_FILES = false;
    public static final String INITIAL_URL = "https://app.example/mycme/6.6/config/troposphere";
    public static final String TROPO_VERSION = "Troposphere/5 (192b64ed) mycme/6.6.0 (f3e06fa6)";
    public static final byte[] DEV_TEST = {};
    public static final byte[] RANDOM_SUB = {};
    public static final String MODULUS = "uknjkfj854qy692xw9ggqo5d96e1ksrzdpo7qpukrv7zdlpnnm22lb2vtmt6tv4vmdsapuj5h5m5u64kgqv0ca8amevjvhsb9sr1";
}
