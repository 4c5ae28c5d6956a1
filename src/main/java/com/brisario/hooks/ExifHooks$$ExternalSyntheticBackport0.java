/*
 * Declares an empty final class with no fields, constructors or methods of its own.
 */
package com.brisario.hooks;

public final class ExifHooks$$ExternalSyntheticBackport0 {}
