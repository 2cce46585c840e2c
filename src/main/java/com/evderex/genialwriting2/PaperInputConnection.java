/*
 * Feeds input-method text into the paper's owner. Committed text is inserted with undo entries,
 * composing text replaces the current composing run, and finishing composition commits it. Every
 * method reports success.
 */
package com.evderex.genialwriting2;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public final class PaperInputConnection extends BaseInputConnection {

    final PaperView.Paper paper;

    public PaperInputConnection(PaperView.Paper paper, View view) {
        super(view, false);
        this.paper = paper;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        int len = text.length();
        if (len > 0) {
            // When discardComposing() reports true and undo history exists, one type-1 entry is
            // pushed per character at positions cursor+1 through cursor+len; for example, three
            // characters with the cursor at 10 give 11, 12 and 13. Otherwise a single pushUndo()
            // is made.
            if (paper.owner.discardComposing()) {
                UndoStack history = paper.owner.history;
                if (history.canUndo()) {
                    for (int i = 0; i < len; ++i) {
                        history.push(1, paper.owner.cursor + 1 + i, null);
                    }
                }
            } else {
                paper.owner.pushUndo();
            }

            paper.owner.insertSequence(text);
            // Clearing the base editable keeps committed text from piling up there.
            getEditable().clear();
        } else if (paper.owner.discardComposing()) {
            paper.owner.updateCursor(paper.owner.cursor);
        }
        
        return true;
    }
    
    @Override
    public boolean finishComposingText() {
        paper.owner.commitComposing();
        return true;
    }
    
    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        if (text != null) {
            StringBuffer composingText = paper.owner.composingText;
            // Only a change is applied: the selection is flushed, the new run is inserted, and the
            // stored buffer is replaced in place, so the owner keeps the same StringBuffer; null
            // text is ignored.
            if (composingText.toString().compareTo(text.toString()) != 0) {
                paper.owner.flushSelection();
                paper.owner.insertComposing(text);
                composingText.delete(0, composingText.length());
                composingText.append(text);
            }
        }
        return true;
    }
}
