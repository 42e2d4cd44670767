package unnamed;

public interface StatusListener {

    /**
     * showButton controls whether the status display offers a button.
     */
    public void setStatus(String messg, boolean showButton);

    public void finish();

}
