/*
 * Measures elapsed wall-clock time from a stored start moment in whole seconds and turns it into
 * progress text. measure extrapolates the total time from the fraction of frames done, and
 * toHourMinuteSecond formats both the elapsed and the remaining seconds.
 */
package com.belmevik.swingftpuploader.main;

import java.text.DecimalFormat;
import java.util.Calendar;

public class UploaderClock {

    /**
     * Start of timing; reset by start() and read by elapsed() and measure().
     */
    Calendar moment;

    public UploaderClock() {
	moment = Calendar.getInstance();
    }

    public UploaderClock(Calendar moment) {
	this.moment = moment;
    }

    public Calendar getMoment() {
	return moment;
    }

    public void start() {
	moment = Calendar.getInstance();
    }

    /**
     * Whole seconds since the epoch, so differences hold across month ends and daylight-saving
     * changes.
     */
    public static long getTotalSeconds() {
	return getTotalSeconds(Calendar.getInstance());
    }

    public static long getTotalSeconds(Calendar rightNow) {
	// Integer division truncates the milliseconds, so each end of a difference can lose up to a
	// second.
	return rightNow.getTimeInMillis() / 1000;
    }


    /**
     * Whole seconds since moment.
     */
    public long elapsed() {
	long startTime = getTotalSeconds(moment);

	long thisTime = getTotalSeconds();

	long elapsedTime = thisTime - startTime;

	return elapsedTime;
    }


    /**
     * Returns "elapsed remaining FPS:n", or "?" when frameCount is zero or larger than frameTotal
     * and the remaining time is unknown. Example:
     * 30 s for 300 of 1200 frames gives 00:00:30 00:01:30 FPS:10.
     */
    public String measure(int frameCount, int frameTotal) {
	if (frameTotal < frameCount || frameCount == 0) {
	    return "?";
	}

	long startTime = getTotalSeconds(moment);

	long thisTime = getTotalSeconds();

	long elapsedTime = thisTime - startTime;

	double dElapsed = elapsedTime;
	double dFrameCount = frameCount;
	double dFrameTotal = frameTotal;

	double dFramesPerSecond = dFrameCount / dElapsed;
	double dFramesPart = dFrameCount / dFrameTotal;
	// Total time is elapsed divided by the fraction done; remaining is that total minus elapsed.
	double dFinalSecond = dElapsed / dFramesPart;
	double dRemainingSeconds = dFinalSecond - dElapsed;


	// Adding 0.5 before the cast rounds the non-negative rate to the nearest whole number.
	int iFramesPerSecond = (int) (dFramesPerSecond + 0.5);

	String sElapsed = toHourMinuteSecond(dElapsed);
	String sRemaining = toHourMinuteSecond(dRemainingSeconds);
	String sFps = new Integer(iFramesPerSecond).toString();

	String sMeasurement = sElapsed + " " + sRemaining + " FPS:" + sFps + "      ";

	return sMeasurement;
    }

    /**
     * Truncates rather than rounds at each step: 5400 s gives 1.5 h, so 1 hour, then 0.5 × 60 = 30
     * minutes and 0 seconds, "01:30:00"; hours above 99 print more than two digits.
     */
    public static String toHourMinuteSecond(double dTotalSeconds) {
	double dHours = dTotalSeconds / 3600;

	int iHours = (int) dHours;
	double wHours = iHours;

	double dMinutes = (dHours - wHours) * 60;
	int iMinutes = (int) dMinutes;
	double wMinutes = iMinutes;

	double dSeconds = (dMinutes - wMinutes) * 60;
	int iSeconds = (int) dSeconds;

	DecimalFormat fmt2 = new DecimalFormat("00");
	String currentTime = fmt2.format(iHours) + ":" + fmt2.format(iMinutes) + ":" + fmt2.format(iSeconds);

	return currentTime;
    }
}
