package com.garbevik.thecranberries;

/**
 * The Shoutcast status of a stream: its counters and the song it plays. The screens compare with
 * {@link #empty()} by reference, so that one instance means "no data".
 */
public class ResolvedTrack {
    private static final ResolvedTrack EMPTY = new ResolvedTrack();

    /** Non-zero when the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private String songTitle = "";

    public static ResolvedTrack empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the stream names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the body of a Shoutcast status page (/7.html), whose text is
     * "listeners,status,peak,max,unique,bitrate,song"; the song may itself hold commas.
     *
     * @return null when the text is not in that form
     */
    static ResolvedTrack parse(String body) {
        String text = body.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ResolvedTrack track = new ResolvedTrack();
        try {
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.online = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        track.songTitle = fields[6].trim();
        return track;
    }
}
