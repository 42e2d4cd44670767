package unnamed;

public interface Settings {

    /**
     * Returns the board these settings apply to.
     */
    public Board getBoard();

    public int getWidth();

    public int getHeight();

    public int getScore();

    public int getLevel();

    public int getLives();

    public int getSpeed();

    public String getName();

    public String getTitle();

    public boolean isSoundOn();

    public boolean isMusicOn();

    public boolean isVibrating();

    public boolean isPaused();

}
