/*
 * Empty marker class with no fields or methods.
 */
package com.ralnotor.troposphere.mycme;

public class DataBindingTriggerClass {
}
