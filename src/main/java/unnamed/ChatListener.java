package unnamed;

public interface ChatListener {

    /**
     * Called once for each incoming chat line.
     */
    void onMessage(String user, boolean frombottom);

    void onClosed();
}
