package unnamed;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator with no window, in this JVM and with an in-memory RMS, and
 * reaches its classes through the emulator's MIDlet class loader, as on a phone.
 */
public final class Phone {
	/**
	 * Set on the first start and kept, because the MIDlet is started only once per JVM.
	 */
	private static Phone phone;
	public final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** starts the MIDlet once per JVM, with the JAD named by the system property "jad", else obmevex.jad */
	public static synchronized Phone start() throws Exception {
		if (phone == null) {
			Headless.main(new String[] { "--propertiesjad", System.getProperty("jad", "obmevex.jad"), "--appclasspath", "target/classes",
					"obmevex.Obmevex" });
			phone = new Phone(MIDletBridge.getCurrentMIDlet());
			// The first test may not touch the statics until the board canvas is shown and the
			// MIDlet instance is set.
			phone.waitFor(new Check() {
				public boolean done() throws Exception {
					return phone.current() != null && phone.current().getClass().getName().equals("unnamed.BoardCanvas")
							&& phone.get("obmevex.Obmevex", "instance") != null && ((Displayable) phone.current()).isShown();
				}
			});
		}
		return phone;
	}

	public interface Check {
		boolean done() throws Exception;
	}

	public void waitFor(Check check) throws Exception {
		// Polls every 50 ms for up to 20 s; with the system property stacks set, a timeout first
		// prints every thread's stack.
		long end = System.currentTimeMillis() + 20000;
		while (!check.done()) {
			if (System.currentTimeMillis() > end) {
				if (System.getProperty("stacks") != null) {
					for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
						System.out.println("THREAD " + e.getKey() + java.util.Arrays.toString(e.getValue()).replace(", ", "\n  "));
					}
				}
				throw new AssertionError("timed out; screen is " + current() + " " + commands());
			}
			Thread.sleep(50);
		}
	}

	public Class type(String name) throws ClassNotFoundException {
		// Classes must come from the MIDlet's loader: the same name loaded by another loader is
		// another class, whose statics the MIDlet never sees.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(Class c, String name) throws NoSuchFieldException {
		// getDeclaredFields holds only a class's own fields, so the superclasses are searched too;
		// the first match by name wins.
		for (; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** a field of an object, or a static field of the class named by a String */
	public Object get(Object target, String name) throws Exception {
		// A String target always means a static field of the class it names.
		Class c = target instanceof String ? type((String) target) : target.getClass();
		return field(c, name).get(target instanceof String ? null : target);
	}

	public void set(Object target, String name, Object value) throws Exception {
		Class c = target instanceof String ? type((String) target) : target.getClass();
		field(c, name).set(target instanceof String ? null : target, value);
	}

	/** calls a method of an object, or a static method of the class named by a String */
	public Object call(Object target, String name, Object... args) throws Exception {
		Class c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Only the name and the number of arguments are matched, and the first such method
				// found is invoked.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target instanceof String ? null : target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** creates an object of the MIDlet's class with the constructor that takes as many arguments */
	public Object create(String className, Object... args) throws Exception {
		// The first constructor with as many parameters is taken, whatever their types.
		for (java.lang.reflect.Constructor k : type(className).getDeclaredConstructors()) {
			if (k.getParameterTypes().length == args.length) {
				k.setAccessible(true);
				return k.newInstance(args);
			}
		}
		throw new NoSuchMethodException(className);
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** runs the work on the display's event thread, as the phone runs key presses and commands */
	private void onEventThread(final Runnable work) throws Exception {
		final Throwable[] thrown = new Throwable[1];
		final boolean[] done = new boolean[1];
		// callSerially runs the work on the event thread; waiting on done makes the call
		// synchronous, and anything thrown there is rethrown here.
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					work.run();
				} catch (Throwable t) {
					thrown[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				done.wait();
			}
		}
		if (thrown[0] instanceof Exception) {
			throw (Exception) thrown[0];
		} else if (thrown[0] != null) {
			throw (Error) thrown[0];
		}
		Thread.sleep(100);
	}

	/** presses a key on the current screen */
	public void key(final int keyCode) throws Exception {
		// The screen is taken before the call, so the key goes to the screen that was current when
		// key was called.
		final Displayable d = current();
		onEventThread(new Runnable() {
			public void run() {
				try {
					call(d, "keyPressed", Integer.valueOf(keyCode));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** types the text on the PC keyboard, '\b' for BackSpace, as the emulator's window passes the keys to the phone */
	public void typeKeys(String text) throws Exception {
		final J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		waitFor(new Check() { // a text field on the screen has the keyboard
			public boolean done() throws Exception {
				return get(input, "inputMethodListener") != null;
			}
		});
		J2SEDeviceButtonsHelper.getButton(ButtonName.BACK_SPACE); // the first lookup adds the BackSpace button to the device
		for (char c : text.toCharArray()) {
			J2SEButton button = c == '\b' ? J2SEDeviceButtonsHelper.getButton(ButtonName.BACK_SPACE)
					: input.getButton(new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			input.buttonPressed(button, c);
			input.buttonReleased(button, c);
		}
	}

	/** the labels of the commands on the current screen */
	public String commands() throws Exception {
		StringBuffer sb = new StringBuffer();
		for (Object c : (Vector) call(current(), "getCommands")) {
			sb.append(((Command) c).getLabel()).append('|');
		}
		return sb.toString();
	}

	/** selects the command with the given label on the current screen, once the screen shows it */
	public void command(String label) throws Exception {
		// Waiting first means a command that never appears ends in a timeout; the label must then
		// match exactly.
		waitCommand(label + "|");
		Displayable d = current();
		for (final Object c : (Vector) call(d, "getCommands")) {
			if (((Command) c).getLabel().equals(label)) {
				final CommandListener listener = (CommandListener) call(d, "getCommandListener");
				onEventThread(new Runnable() {
					public void run() {
						listener.commandAction((Command) c, d);
					}
				});
				return;
			}
		}
		throw new AssertionError("no command " + label + " in " + commands());
	}

	/** the labels of the menu items, as MenuItem holds them */
	public String menu() throws Exception {
		StringBuffer sb = new StringBuffer();
		Vector items = (Vector) get("unnamed.MenuItem", "_items");
		for (int i = 0; i < items.size(); i++) {
			sb.append(get(items.elementAt(i), "_str")).append('|');
		}
		return sb.toString();
	}

	/** moves the menu cursor down to the item whose label starts with the text and presses a key on it */
	public void choose(String label, int key) throws Exception {
		// At most 30 steps down with key 8; startsWith lets "Gamelength" match "Gamelength: 3".
		for (int i = 0; i < 30; i++) {
			final Object item = cursorItem(null);
			if (((String) get(item, "_str")).startsWith(label)) {
				key(key);
				return;
			}
			key('8');
			// Waits for the cursor to leave the item, so the next round never reads a stale
			// cursor.
			cursorItem(item);
		}
		throw new AssertionError("no menu item " + label + " in " + menu());
	}

	/** waits until the menu has painted its cursor on another item than the given one */
	private Object cursorItem(final Object before) throws Exception {
		waitFor(new Check() {
			public boolean done() throws Exception {
				Object item = get("unnamed.MenuItem", "_cursorItem");
				// An item not in _items is a cursor left over from another menu.
				return item != null && item != before && ((Vector) get("unnamed.MenuItem", "_items")).contains(item);
			}
		});
		return get("unnamed.MenuItem", "_cursorItem");
	}

	public void choose(String label) throws Exception {
		choose(label, '5');
	}

	/** the game in progress */
	public Object game() throws Exception {
		return get("obmevex.Obmevex", "gameContext");
	}

	/** the checkers of the live board: index p - 1 is the human's point p, 24 - q the AI's point q */
	public int[] points() throws Exception {
		return (int[]) get(get(game(), "board"), "points");
	}

	/** puts the checkers on the live board and on the board the turn started from */
	public void setPoints(int[] points) throws Exception {
		// Copies 28 values into the existing arrays, so the game keeps the same array objects.
		System.arraycopy(points, 0, points(), 0, 28);
		System.arraycopy(points, 0, (int[]) get(call(game(), "getBoard"), "points"), 0, 28);
	}

	/** waits until the commands on the current screen contain the given text */
	public void waitCommand(final String part) throws Exception {
		waitFor(new Check() {
			public boolean done() throws Exception {
				return commands().contains(part);
			}
		});
	}

	/** the message on the board */
	public String message() throws Exception {
		return (String) get("unnamed.BackgammonCanvas", "message");
	}

	/** waits until the message on the board contains the text */
	public void waitMessage(final String part) throws Exception {
		waitFor(new Check() {
			public boolean done() throws Exception {
				return message() != null && message().contains(part);
			}
		});
	}
}
