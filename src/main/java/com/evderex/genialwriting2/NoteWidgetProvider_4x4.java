/*
 * An empty final subclass; all behavior comes from NoteWidgetProviderBase.
 */
package com.evderex.genialwriting2;

public final class NoteWidgetProvider_4x4 extends NoteWidgetProviderBase {

}
