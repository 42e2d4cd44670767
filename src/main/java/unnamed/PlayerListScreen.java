package unnamed;
/* TEMPORARY DRAFT - to be replaced */
public final class PlayerListScreen extends javax.microedition.lcdui.List implements GameListener {
	public static PlayerListScreen instance;
	private PlayerListScreen() { super("", javax.microedition.lcdui.List.IMPLICIT); }
	public static void registerListener() { FibsConnection.setListener(instance); }
	public static void restoreList() { throw new RuntimeException("draft"); }
	public final void receiveLine(String line) { }
}
