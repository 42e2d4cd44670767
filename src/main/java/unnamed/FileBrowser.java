package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import obmevex.Obmevex;

/**
 * Walks the phone's file system for a DirectoryList: the roots first, then the directories below
 * the chosen root. path is the URL of the current directory and always ends in '/'.
 */
public final class FileBrowser implements Runnable {
	public String path;
	private DirectoryList ui;
	/** a directory to create in the current one before the next listing */
	private String newDir;

	/** starts in the saved directory, or at the roots when there is none */
	public FileBrowser(String savedPath, DirectoryList ui) {
		path = savedPath == null ? "file:///" : savedPath;
		this.ui = ui;
	}

	/** lists the current directory into the list on its own thread, as file access may block */
	public final void list() {
		new Thread(this).start();
	}

	/** goes into an entry of the list, or up one level for ".." */
	public final void changeDirectory(String entry) {
		path = entry.equals("..") ? path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1) : path + entry;
	}

	/** creates the named directory in the current one and lists it again */
	public final void createDirectory(String name) {
		newDir = name;
		list();
	}

	/**
	 * Synchronized so that overlapping list calls run one after another over the shared path and
	 * list.
	 */
	public final synchronized void run() {
		try {
			if (newDir != null) {
				FileConnection fc = (FileConnection) Connector.open(path + newDir + '/');
				// Cleared before mkdir, and again in the catch, so the name is used for one
				// attempt only.
				newDir = null;
				try {
					fc.mkdir();
				} finally {
					fc.close();
				}
			}
		} catch (Exception e) {
			newDir = null;
			Obmevex.getDisplay().setCurrent(FileSaver.alert(Localizer.translate("Create directory"), e), ui);
		}
		ui.deleteAll();
		Enumeration entries = null;
		// The roots cannot be opened as a directory, so they are read from the registry instead.
		if (!path.equals("file:///")) {
			try {
				FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
				try {
					entries = fc.list();
				} finally {
					fc.close();
				}
				// ".." is added only after the listing succeeded, so the roots never show it.
				ui.append("..", null);
			} catch (Exception e) {
				// the saved directory is gone
				path = "file:///";
			}
		}
		if (entries == null)
			entries = FileSystemRegistry.listRoots();
		while (entries.hasMoreElements()) {
			String name = (String) entries.nextElement();
			// only directories, whose names end in '/'
			if (name.endsWith("/"))
				ui.append(name, null);
		}
	}
}
