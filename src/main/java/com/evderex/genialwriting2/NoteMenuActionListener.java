/*
 * Handles the note popup menu: action 2 asks for confirmation, action 3 syncs the selected note
 * with Dropbox, and other ids are ignored.
 */
package com.evderex.genialwriting2;

class NoteMenuActionListener implements OnActionItemClickListener 
{
	final HomeActivity activity;

	NoteMenuActionListener(HomeActivity parent) {
		this.activity = parent;
	}

	@Override
	public void onActionItemClick(ActionPopup source, int pos, int actionId)
	{
		switch(actionId) {
		case 2:
			activity.showConfirmDialog();
			break;
		case 3:
			if(activity.selectedView != null) {
				// The selected view's tag must be its NoteRecord.
				NoteRecord record = (NoteRecord) activity.selectedView.getTag(); 
				HomeActivity.startDropboxSyncFor(activity, record);
			}
			break;
		}
	}
}
