package unnamed;

public interface ChatListener {

    /**
     * Called with the name entered in a NameEntryForm; debug is passed on from the form's caller.
     */
    void nameEntered(String name, boolean debug);

    void onClosed();
}
