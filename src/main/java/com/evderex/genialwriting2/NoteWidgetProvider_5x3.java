/*
 * Adds no members, so it behaves exactly like NoteWidgetProviderBase.
 */
package com.evderex.genialwriting2;

public final class NoteWidgetProvider_5x3 extends NoteWidgetProviderBase {

}
