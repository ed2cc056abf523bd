/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package com.ralnotor.troposphere.models;

public final class DrawerMenu$$ExternalSyntheticBackport0 {}
