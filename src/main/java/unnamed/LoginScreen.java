package unnamed;
/* TEMPORARY DRAFT - to be replaced */
public final class LoginScreen implements Runnable, GameListener {
	public final void run() { throw new RuntimeException("draft"); }
	public final void receiveLine(String line) { }
}
