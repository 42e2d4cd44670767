package unnamed;

public interface StatusListener {

    /**
     * Called with the directory chosen for saving; debug is passed on from the list's caller.
     */
    public void directoryChosen(String path, boolean debug);

    public void saveCancelled();

}
