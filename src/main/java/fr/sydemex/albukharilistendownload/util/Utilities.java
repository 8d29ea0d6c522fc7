package fr.sydemex.albukharilistendownload.util;

/**
 * Conversions between player times in milliseconds, their "m:ss" or "h:mm:ss" text, and the seek
 * bar's 0-100 progress.
 */
public class Utilities {

    /**
     * Text of a time: "m:ss" under an hour, "h:mm:ss" from one hour on. Example: 65 000 ms gives
     * "1:05", and 3 723 000 ms gives "1:02:03".
     */
    public String milliSecondsToTimer(long milliseconds) {
        // Integer division drops the rest: 1 999 ms shows as "0:01".
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Share of the track already played, in whole percent. Example: 30 000 ms of 120 000 ms gives
     * 25.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        // A zero or negative length gives 0 instead of dividing by zero.
        if (totalDuration <= 0) {
            return 0;
        }
        // The multiply is done in long before the divide. A current time past the total gives more
        // than 100.
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * Converts a progress percentage back to milliseconds. Example: 50 on a 120 000 ms track gives
     * 60 000 ms.
     */
    public int progressToTimer(int progress, int totalDuration) {
        // The long cast keeps the product in range: 100 on a 30 000 000 ms track is 3 000 000 000,
        // past int.
        return (int) ((long) progress * totalDuration / 100);
    }
}
