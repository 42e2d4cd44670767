/*
 * Keeps match statistics and a player rating in static fields. They are loaded once from record 1
 * of the "BgStats" record store when the class initialises. recordResult updates win or loss
 * counts and streaks, adjusts the rating against the opponent rating of the current AI level using
 * fixed-point arithmetic, then writes all ten ints back in the same order they are read. If
 * nothing is stored yet, the defaults stay: zero counts and a rating of 1500.
 */
package unnamed;

import obmevex.Obmevex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameStats {

    public static int wins;
    public static int losses;
    public static int pointsScored;
    public static int pointsConceded;
    public static int longestWinStreak;
    public static int longestLossStreak;
    public static int winStreak;
    public static int lossStreak;

    /**
     * This is both the default rating and the value a reset restores.
     */
    public static int rating = 1500;

    /**
     * Opponent rating for each AI level; Obmevex.aiLevel has to be 0 to 4.
     */
    public static final int[] ratingLevels = new int[]{1350, 1500, 1650, 1880, 1980};

    /**
     * The total length of all matches played so far.
     * Is used to calculate a coefficient that represents how much this match
     * changes the rating.
     */
    private static int experience = 0;

    static {
        // The read order must match the write order in recordResult. Any exception, such as a
        // missing store, is swallowed; fields read before the failure keep their loaded values and
        // the rest keep their defaults.
        try {
            RecordStore record = RecordStore.openRecordStore("BgStats", false);
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(
                    record.getRecord(1)));
            GameStats.wins = in.readInt();
            GameStats.losses = in.readInt();
            GameStats.pointsScored = in.readInt();
            GameStats.pointsConceded = in.readInt();
            GameStats.longestWinStreak = in.readInt();
            GameStats.longestLossStreak = in.readInt();
            GameStats.winStreak = in.readInt();
            GameStats.lossStreak = in.readInt();
            GameStats.rating = in.readInt();
            GameStats.experience = in.readInt();
            in.close();
            record.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * When reset is true, the other arguments are ignored and the cleared values are still saved.
     */
    public static final void recordResult(boolean win, int pointsForWin, int pointsForLoss, int length, boolean reset) {
        if (reset) {
            GameStats.wins = 0;
            GameStats.losses = 0;
            GameStats.longestWinStreak = 0;
            GameStats.longestLossStreak = 0;
            GameStats.winStreak = 0;
            GameStats.lossStreak = 0;
            GameStats.pointsScored = 0;
            GameStats.pointsConceded = 0;
            GameStats.rating = 1500;
            GameStats.experience = 0;
        } else {
            if (win) {
                GameStats.wins++;
                GameStats.winStreak++;
                GameStats.lossStreak = 0;
                GameStats.longestWinStreak = Math.max(GameStats.longestWinStreak, GameStats.winStreak);
            } else {
                GameStats.losses++;
                GameStats.lossStreak++;
                GameStats.winStreak = 0;
                GameStats.longestLossStreak = Math.max(GameStats.longestLossStreak, GameStats.lossStreak);
            }

            // A length of zero or less is given a size from the points: 1 when both are at most 1,
            // otherwise 2. For example, pointsForWin 2 gives length 2, but experience rises by
            // only 1.
            if (length <= 0) {
                length = Math.max(pointsForWin, pointsForLoss) <= 1 ? 1 : 2;
                GameStats.experience++;
            } else {
                GameStats.experience += length;
            }

            // This is the absolute gap between the player's rating and the opponent rating for
            // Obmevex.aiLevel, converted to fixed point.
            int difference = FixedMath.fromInt(Math.abs(GameStats.rating - GameStats.ratingLevels[Obmevex.aiLevel]));
            // ONE is divided by pow10 of (difference times sqrt(length)) over 2000, plus ONE, and
            // ra is its complement.
            int rw = FixedMath.divFix(
                    FixedMath.ONE,
                    FixedMath.pow10(
                    FixedMath.mulFix(
                    difference,
                    FixedMath.sqrt(
                    FixedMath.fromInt(length))) / 2000) + FixedMath.ONE);
            int ra = FixedMath.ONE - rw;
            // rw and ra swap when a higher-rated player loses or a lower-rated player wins; with
            // equal ratings nothing swaps.
            if ((GameStats.rating > GameStats.ratingLevels[Obmevex.aiLevel] && !win) || (GameStats.rating < GameStats.ratingLevels[Obmevex.aiLevel] && win)) {
                int temp = rw;
                rw = ra;
                ra = temp;
            }

            // The scale factor is five minus experience/100, but never below one, so experience
            // 200 gives 3 and 400 or more gives 1. It is multiplied by sqrt(length), by rw and by
            // 4.
            int delta =
                    4 * FixedMath.mulFix(
                    FixedMath.mulFix(
                    Math.max(
                    FixedMath.ONE,
                    -FixedMath.fromInt(GameStats.experience) / 100 + FixedMath.FIVE),
                    FixedMath.sqrt(
                    FixedMath.fromInt(length))),
                    rw);
            // The same delta is added on a win and subtracted on a loss, then converted back to an
            // int.
            GameStats.rating += FixedMath.toInt(win ? delta : -delta);

            // Both point totals are added whatever the result.
            GameStats.pointsScored += pointsForWin;
            GameStats.pointsConceded += pointsForLoss;
        }

        // The store is created if it is missing. Record 1 is overwritten when any record exists;
        // otherwise a record is added. Failures are ignored, so the in-memory values stay changed
        // even if nothing was saved.
        try {
            RecordStore record = RecordStore.openRecordStore("BgStats", true);

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(data);
            o.writeInt(GameStats.wins);
            o.writeInt(GameStats.losses);
            o.writeInt(GameStats.pointsScored);
            o.writeInt(GameStats.pointsConceded);
            o.writeInt(GameStats.longestWinStreak);
            o.writeInt(GameStats.longestLossStreak);
            o.writeInt(GameStats.winStreak);
            o.writeInt(GameStats.lossStreak);
            o.writeInt(GameStats.rating);
            o.writeInt(GameStats.experience);
            o.close();
            if (record.getNumRecords() > 0) {
                record.setRecord(1, data.toByteArray(), 0, data.size());
            } else {
                record.addRecord(data.toByteArray(), 0, data.size());
            }
            record.closeRecordStore();
        } catch (Exception ex) {
        }
    }

}
