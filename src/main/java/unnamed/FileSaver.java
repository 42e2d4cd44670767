package unnamed;
/* TEMPORARY DRAFT - to be replaced */
public final class FileSaver implements Runnable {
	public FileSaver(String url, BackgammonGame g, boolean debug) { }
	public final void run() { throw new RuntimeException("draft"); }
}
