/*
 * Empty final class with no fields or methods, so it carries no state.
 */
package com.fennolor.apps.sbxconsole;

public final class EmptyMarker {
}
