/*
 * Declares a public class that has no fields or methods.
 */
package ru.lordetro.android.squadtube;

public class IDUtils {
}
