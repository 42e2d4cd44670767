/*
 * Read-only accessors for a match's starting setup, covering the board, dice, scores, player names
 * and on-off options.
 */
package unnamed;

public interface Settings {

    public Board getBoard();

    public int getSideOnRoll();

    public int getDie1();

    public int getDie2();

    public int getMatchLength();

    public int getStartScore2();

    public int getStartScore1();

    public String getName2();

    public String getName1();

    public boolean isSoundOn();

    public boolean isJacoby();

    public boolean isVibrating();

    public boolean isCrawford();

}
