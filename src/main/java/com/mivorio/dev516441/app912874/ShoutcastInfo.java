package com.mivorio.dev516441.app912874;

/**
 * A stream's SHOUTcast status, as its status page 7.html gives it: one line
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG inside the body. A status of 0 is offline.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int[] numbers, String songTitle) {
        currentListeners = numbers[0];
        status = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /** The one value that stands for "no stream data"; callers compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song title, never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** Parses a 7.html page; null when it holds no status line. The song title may hold commas. */
    static ShoutcastInfo parse(String page) {
        String[] columns = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (columns.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(columns[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers, columns[6].trim());
    }
}
