package com.evderex.genialwriting2;

import java.util.Calendar;

class WeekRefreshTask implements Runnable {

    final HomeActivity activity;
    
    WeekRefreshTask(HomeActivity activity) {
        this.activity = activity;
    }
    
    // Passes the current week of the year on to the settings
    @Override
    public void run() {
        Calendar cal = Calendar.getInstance();
        
        // WEEK_OF_YEAR follows the default locale's week rules, so the number can differ between
        // locales.
        AppSettings.setCurrentWeek(activity, cal.get(Calendar.WEEK_OF_YEAR));
    }
}
