/*
 * Maps action-popup item ids to PaperView edit calls. Ids 20 and 10 mark the selection with true
 * and false, 2 copies and 1 cuts after a toast, 8 pastes and 4 redoes. Other ids and the position
 * argument are ignored.
 */
package com.evderex.genialwriting2;

class PaperViewActionListener implements OnActionItemClickListener
{
    final PaperView view;
    
    PaperViewActionListener(PaperView paperView) {
        this.view = paperView;
    }
    
    @Override
    public void onActionItemClick(ActionPopup source, int position, int id) {
        switch (id) {
        case 20:
            view.markSelection(true);
            break;
        case 10:
            view.markSelection(false);
            break;
        case 2:
            view.showToast(2131099690);
            view.copySelection();
            break;
        case 8:
            view.paste();
            break;
        case 1:
            view.showToast(2131099689);
            view.cutSelection();
            break;
        case 4:
            view.redo();
            break;
        }
    }
}
