/*
 * Adds no members, so it behaves exactly like NoteWidgetProviderBase.
 */
package com.evderex.genialwriting2;

public final class NoteWidgetProvider_4x1 extends NoteWidgetProviderBase {

}
