package com.prilato.anss.ui;

import android.support.v7.app.ActionBar;
import android.text.Html;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * The type Date header.
 */
public class DateHeader {

    /**
     * Gets month name.
     *
     * @param month the month
     * @return the month name
     */
    public static String getMonthName(int month) {
        // Month names come from the default locale.
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        String[] months = dateFormatSymbols.getMonths();
        // Expects the zero-based Calendar.MONTH value, so 0 gives the first month. The upper bound
        // also excludes index 12, which getMonths may fill with an empty name.
        if (month >= 0 && month <= 11) {
            return months[month];
        } else {
            return "wrong";
        }

    }

    /**
     * Shows the current date on the given bar.
     *
     * @param actionBar the action bar
     */
    public void showDate(ActionBar actionBar) {

        // Builds "<weekday>, <day> <month> <year>" from the default locale.
        String currentDate = "<font><small>" + Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + ", " + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + " " + getMonthName(Calendar.getInstance().get(Calendar.MONTH)) + " " + Calendar.getInstance().get(Calendar.YEAR) + "<small></font>";
        actionBar.setSubtitle(Html.fromHtml(currentDate));
    }



}
