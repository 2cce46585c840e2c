/*
 * Saves the chosen paper pattern globally and redraws the home background, also passing whether
 * the scroll view has one fixed id.
 */
package com.evderex.genialwriting2;

class HomePatternListener
	implements PatternSelectionListener
{
	final HomeActivity activity;
	
	@Override
	public void onPatternSelected(int patternId)
	{
		AppSettings.paperPattern = patternId;
		activity.updateBackground(patternId, activity.scrollView.getId() == 2130837540);
	}
	
	HomePatternListener(HomeActivity ha)
	{
		activity = ha;
	}
}
