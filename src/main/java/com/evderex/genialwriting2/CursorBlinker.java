/*
 * Toggles the paper's caret flag, redraws only the caret rectangle and reposts itself every 800
 * ms, so once posted it keeps blinking until it is removed from the paper's queue.
 */
package com.evderex.genialwriting2;

class CursorBlinker implements Runnable {
    
    final PaperView.Paper paper;
    final PaperView view;
    
    CursorBlinker(PaperView.Paper paper, PaperView view) {
        this.paper = paper;
        this.view = view;
    }
    
    @Override
    public void run() {
        PaperView.Paper p = paper;
        p.caretShown = !p.caretShown;
        p.invalidate(p.caretRect);
        p.postDelayed(this, 800);
    }
}
