/*
 * Declares an empty public class that has no fields or methods.
 */
package com.fennolor.speakeraddons;

public class ReservedStubL {
}
