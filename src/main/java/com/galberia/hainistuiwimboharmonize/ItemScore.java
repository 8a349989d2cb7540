/*
 * Holds one parsed lookup answer and decides, with isUsable, whether it is good enough.
 */
package com.galberia.hainistuiwimboharmonize;

/**
 * The best match the metadata service found for a track title: its recording id (mbid) and how
 * well its title matched, from 0 to 100.
 */
public class ItemScore {
    /** Matches below this score are not taken for the track. */
    static final int USABLE_SCORE = 50;

    public final String mbid;
    public final int score;

    ItemScore(String mbid, int score) {
        this.mbid = mbid;
        this.score = score;
    }

    boolean isUsable() {
        // Example: a score of 50 is usable and 49 is not; a null or empty mbid is never usable.
        return mbid != null && mbid.length() > 0 && score >= USABLE_SCORE;
    }

    /**
     * A "mbid TAB score" line, or null for an empty answer (no match).
     */
    static ItemScore parse(String body) {
        // Example: 'abc\t 73\n' parses to mbid abc and score 73. A line without a tab, or with a
        // non-numeric score, throws.
        String line = body.trim();
        if (line.length() == 0)
            return null;
        String[] f = line.split("\t");
        return new ItemScore(f[0], Integer.parseInt(f[1].trim()));
    }
}
