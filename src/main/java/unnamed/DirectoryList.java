/*
 * Shows a list of directories backed by a FileBrowser and lets the user enter a directory, create
 * one through a NameEntryForm, or pick the current path. The chosen path is stored as a UTF string
 * in record 1 of the "SaveDir" record store, and the next DirectoryList starts from it. The
 * outcome reaches the StatusListener through directoryChosen or saveCancelled, while the name form
 * reports back here through the ChatListener methods.
 */
package unnamed;

import obmevex.Obmevex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * A list allowing the user to browsing a directory
 */
public final class DirectoryList extends List implements CommandListener,ChatListener {
	public StatusListener saveListener;
	public FileBrowser dirTree;

	public boolean debug = false;

	public Command enterCommand = new Command(Localizer.translate("Enter"), Command.SCREEN, 2);
	public Command makeDirCommand = new Command(Localizer.translate("Make dir"), Command.SCREEN, 3);
	public Command cancelCommand = new Command(Localizer.translate("Cancel"), Command.SCREEN, 4);
	public Command saveCommand = new Command(Localizer.translate("Save"), Command.SCREEN, 1);

	/**
	 * Creates a list containing all the  subdirectories of the current dir
	 */
	public DirectoryList(StatusListener fileListener, boolean export, boolean debug) {
		super(Localizer.translate(export ? "Save failed" : "Select directory"), List.IMPLICIT);
		String s = null;
		// If the store does not exist yet or reading fails, the exception is only printed and s
		// stays null, and that null is what FileBrowser receives as its starting path.
		try {
			RecordStore rs = RecordStore.openRecordStore("SaveDir", false);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
			rs.closeRecordStore();
			DataInputStream dis = new DataInputStream(bais);
			s = dis.readUTF();
			dis.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dirTree = new FileBrowser(s, this);
		removeCommand(List.SELECT_COMMAND);
		addCommand(enterCommand);
		addCommand(cancelCommand);
		addCommand(saveCommand);
		addCommand(makeDirCommand);
		setCommandListener(this);
		this.saveListener = fileListener;
		this.debug = debug;
		dirTree.list();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == enterCommand || command == List.SELECT_COMMAND) {
			// The text of the selected entry is passed as the directory name, then list() is
			// called again for the new path.
			dirTree.changeDirectory(getString(getSelectedIndex()));
			dirTree.list();
		} else if (command == makeDirCommand) {
			// The form reports back through nameEntered or onClosed on this list.
			new NameEntryForm(Localizer.translate("Create directory"), Localizer.translate("Name"),Localizer.translate("BGBlitz2Go"), this,debug);
		} else if (command == saveCommand) {
			try {
				RecordStore rs = RecordStore.openRecordStore("SaveDir", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(dirTree.path);
				// Record 1 is overwritten when the store already holds a record; otherwise the
				// first record is added. Either way a single path is kept.
				if(rs.getNumRecords()>0)
					rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
				else
					rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
				rs.closeRecordStore();
				dos.close();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Because this call sits outside the try block, directoryChosen runs even when writing
			// the record failed.
			saveListener.directoryChosen(dirTree.path, debug);
		} else {
			if (command == cancelCommand) {
				saveListener.saveCancelled();
			}
		}
	}
	/**
	 * The error flag is ignored. The display goes back to this list before the directory named by
	 * msg is created.
	 */
	public void nameEntered(String msg, boolean error) {
		Obmevex.getDisplay().setCurrent(this);
		dirTree.createDirectory(msg);
	}
	public void onClosed() {
		Obmevex.getDisplay().setCurrent(this);
	}
}
