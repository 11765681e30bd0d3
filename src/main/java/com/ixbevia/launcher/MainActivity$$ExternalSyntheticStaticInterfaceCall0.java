/*
 * Declares an empty final class with no members or behavior.
 */
package com.ixbevia.launcher;

public final class MainActivity$$ExternalSyntheticStaticInterfaceCall0 {}
