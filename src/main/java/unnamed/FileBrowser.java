package unnamed;
/* TEMPORARY DRAFT - to be replaced */
public final class FileBrowser {
	public String path;
	public FileBrowser(String p, DirectoryList ui) { path = p; }
	public final void start2() { throw new RuntimeException("draft"); }
	public final void changeDirectory(String s) { throw new RuntimeException("draft"); }
	public final void openDirectory(String s) { throw new RuntimeException("draft"); }
}
