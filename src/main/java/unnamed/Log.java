/*
 * Static logging with a level filter, a list of the latest 300 printed messages, and a per-thread
 * stack of trace labels. pushTrace and popTrace must pair up in last-in, first-out order on the
 * same thread. A logged exception also logs each label on that thread's trace stack.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Log {

    private static int level = 0;

    private static Vector recentMessages = new Vector();

    private static Hashtable threadStacks = new Hashtable();

    /**
     * The label is the class name, a colon and the message. A thread's stack is created on its
     * first push.
     */
    public static void pushTrace(Class x, String message) {
	Vector stack = (Vector) threadStacks.get(Thread.currentThread());
	if (stack == null)
	    threadStacks.put(Thread.currentThread(), stack = new Vector());
	stack.addElement(x.getName() + ":" + message);
    }

    /**
     * Throws IllegalStateException when the top label differs, which exposes unbalanced pairs. A
     * thread that never pushed fails with a NullPointerException.
     */
    public static void popTrace(Class x, String message) {
	Vector s2 = (Vector) threadStacks.get(Thread.currentThread());
	String sline = (String) s2.lastElement();
	if (!sline.equals(x.getName() + ":" + message))
	    throw new IllegalStateException("removeStackTrace does not match up: " + sline
		    + ":" + x.getName() + ":" + message);
	s2.removeElement(sline);
    }

    /** A copy, so that messages logged meanwhile on other threads do not shift it. */
    public static Vector getRecentMessages() {
	Vector copy = new Vector();
	synchronized (recentMessages) {
	    for (int i = 0; i < recentMessages.size(); i++)
		copy.addElement(recentMessages.elementAt(i));
	}
	return copy;
    }

    /**
     * Drops entries from the front until at most 300 remain.
     */
    private static void addRecent(String s) {
	recentMessages.addElement(s);
	while (recentMessages.size() > 300)
	    recentMessages.removeElementAt(0);
    }

    public static void setLevel(int level_) {
	level = level_;
    }

    public static void error(String string, Throwable throwable) {
	logException(3, string, throwable);
    }

    /**
     * Only messages whose level is at least the current setting are printed and recorded. With the
     * default of 0, every non-negative level passes.
     */
    public static void log(int lvl, String messg) {
	if (level <= lvl) {
	    addRecent(messg);
	    System.out.println(messg);
	}
    }

    /**
     * The parameter shadows the static setting, so each line is filtered at the level passed in.
     */
    public static void logException(int level, String messg, Throwable e) {
	log(level, messg + ":" + e.getMessage() + ":" + e.toString());
	e.printStackTrace();
	Vector s2 = (Vector) threadStacks.get(Thread.currentThread());
	if (s2 != null) {
	    for (int i = 0; i < s2.size(); i++)
		log(level, (String) s2.elementAt(i));
	}
    }

}
