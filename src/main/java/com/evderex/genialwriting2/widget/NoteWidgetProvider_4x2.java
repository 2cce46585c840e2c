/*
 * Empty subclass; all widget behaviour is inherited from NoteWidgetProviderBase.
 */
package com.evderex.genialwriting2.widget;

public final class NoteWidgetProvider_4x2 extends NoteWidgetProviderBase {
}
