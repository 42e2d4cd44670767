/*
 * Stands in for a remote player by turning server text lines into calls on the owning game and
 * sending the local side's moves and answers back as commands. receiveLine handles each incoming
 * line: move lines go through moveReceived, board lines store dice, and other lines become
 * doubles, resigns, chat or rating updates. Incoming moves and dice are matched to the game's
 * requests by flags kept under this object's monitor. startTurn forwards the local move and then
 * takes a cached move or waits for one. getDice blocks on the dices array until a board line fills
 * it, and acceptsResign blocks on resignLock until the reply line arrives.
 */
package unnamed;

import obmevex.Obmevex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class FibsAgent extends PlayerBase implements GameListener, DiceSource {
  /**
   * A -1 in the first entry means no dice are waiting. The array is never replaced, so it also
   * serves as the monitor that getDice waits on and receiveLine notifies.
   */
  volatile private int[] dices;
  private FibsAgent self;
  /**
   * Static, so shared by every instance: set from "change for" lines, cleared by "rating
   * calculation" and read by showRatingChange.
   */
  private static String opponentRating, ownRating, ratingName;
  private Object resignLock;
  /**
   * moveParsed lets only one move line through per board line. wantMove marks that startTurn is
   * waiting for the remote move. moveCached marks a move that arrived first. resignPending stays
   * set until the remote resign is rejected or accepted at game end.
   */
  private boolean moveParsed, wantMove, moveCached, resignPending;
  private Action pendingMove;
  /**
   * dicesCached marks this player's dice that arrived before a move was wanted. gettingDice is
   * true while getDice is collecting dice.
   */
  private boolean dicesCached, gettingDice;
  private boolean resignAccepted;
  
  public FibsAgent(String aName) {
    super(aName);
    self = this;
    dices = new int[] {-1,-1};
    resignLock = new Object();
    // A configured new-game message is said to the server as soon as the agent is created.
    if (Obmevex.fibsNewGameMessage != null && Obmevex.fibsNewGameMessage.length() > 0) {
      FibsConnection.sendCommand("SAY " + Obmevex.fibsNewGameMessage);
    }
  }
  
  public final void registerListener() { FibsConnection.setListener(this); }
  
  public final void onDoubleOffered() { FibsConnection.sendCommand("double"); }
  
  private void sendMove(Action action) {
    Log.pushTrace(getClass(), "sendMove");
    String move = "move";
    // Works on a copy so that mirroring and reordering leave the game's own action untouched.
    Action aCpy = action.copy();
    String s = "FA: Sendmove " + aCpy;
    Log.log(0, s);
    // Mirroring maps point p to 25 - p, so 3 becomes 22, and 0 and 25 swap with each other. Both
    // of those mean bar or off below anyway.
    if (PositionParser.isReversed()) {
      for (int i = 0; i < aCpy.firstFreeSlot(); i++) {
        aCpy.fromPoints[i] = (byte) (25 - aCpy.fromPoints[i]);
        aCpy.toPoints[i] = (byte) (25 - aCpy.toPoints[i]);
      }
      s = "FA: Reversed move " + aCpy;
      Log.log(0, s);
    }
    // Moves from the bar go first
    int barIdx = 0;
    // Each bar move is swapped into the next front slot, so the bar moves end up in slots 0, 1 and
    // so on, in the order they were found.
    for (int i = 0; i < aCpy.firstFreeSlot(); i++) {
      if (aCpy.fromPoints[i] == 25 ||
          aCpy.fromPoints[i] == 0) {
        s = "FA: Switching place on move to send move from bar first " + i + " and " + barIdx;
        Log.log(0, s);
        aCpy.swapPoints(i, barIdx);
        barIdx++;
      }
    }
    // Moves bearing off go last
    barIdx = aCpy.firstFreeSlot() - 1;
    for (int i = barIdx; i >= 0; i--) {
      if (aCpy.toPoints[i] == 25 ||
          aCpy.toPoints[i] == 0) {
        s = "FA: Switching place on move to send move to the box last " + i + " and " + barIdx;
        Log.log(0, s);
        aCpy.swapPoints(i, barIdx);
        barIdx--;
      }
    }
    // Example: from {25, 13} and to {20, 8} builds "move b 20 13 8". A from-point of 0 or 25 is
    // written as b, and a to-point of 0 or 25 as o.
    for (int i=0; i<aCpy.firstFreeSlot(); i++) {
      String addMove;
      if(aCpy.fromPoints[i] != 25 &&
         aCpy.fromPoints[i] != 0)
        addMove = move + " " + aCpy.fromPoints[i];
      else
        addMove = move + " b";
      if (aCpy.toPoints[i] != 0 &&
         aCpy.toPoints[i] != 25)
        move = addMove + " " + aCpy.toPoints[i];
      else
        move = addMove + " o";
    }
    Log.log(0, "Sending human move: " + move);
    FibsConnection.sendCommand(move);
    Log.popTrace(getClass(), "sendMove");
  }
  
  public synchronized final void startTurn(boolean visual, boolean animatedMove) {
    Log.pushTrace(getClass(), "chooseMove");
    // The game's last move, if it moves a checker, is sent to the server before this player's own
    // move is taken.
    Action action = owner.getLastMove();
    if (action != null && !action.movesNoChecker()) {
      sendMove(action);
    }
    if (moveCached) {
      Log.log(1, "moveReady is true, sending move: " + action);
      moveCached = false;
      owner.applyMove(this, pendingMove);
    } else {
      wantMove = true;
      // If this player's dice arrived before a move was wanted, the roll that receiveLine held
      // back is made now.
      if (dicesCached) {
        dicesCached = false;
        owner.roll(rollIndex);
      }
    }
    Log.popTrace(getClass(), "chooseMove");
  }

  private synchronized void moveReceived(final String line) {
    Log.pushTrace(getClass(), "moveReceived");
    String line2 = line;
    // Everything from the first '.' on is dropped, so "X moves 24-18 13-11." keeps only the two
    // pairs.
    if (line2.indexOf('.') != -1) {
      line2 = line.substring(0, line2.indexOf('.'));
      Log.log(1, "FA: Received move cut, new line: " + line2);
    }
    pendingMove = new Action();
    int idx = 0;
    String[] parsed = PositionParser.split(line2, ' ');
    for (int i = 0; i < parsed.length; i++) {
      String[] tmp;
      // Only tokens with a '-' become steps. bar or b gives from 25, and off, o, home or h gives
      // to 0. A non-numeric point makes Byte.parseByte throw.
      if (parsed[i].indexOf('-') != -1) {
        tmp = PositionParser.split(parsed[i], '-');
        if (tmp[0].equals("bar") || tmp[0].equals("b"))
          pendingMove.fromPoints[idx] = 25;
        else
          pendingMove.fromPoints[idx] = Byte.parseByte(tmp[0]);
        if (tmp[1].equals("off") || tmp[1].equals("o") ||
            tmp[1].equals("home") || tmp[1].equals("h"))
          pendingMove.toPoints[idx] = 0;
        else
          pendingMove.toPoints[idx] = Byte.parseByte(tmp[1]);
        ++idx;
      }
    }
    // In the unreversed orientation, points 1 to 24 are mirrored, so 24-18 becomes 1-7. The bar
    // (25) and off (0) values stay as they are.
    if (!PositionParser.isReversed()) {
      Log.log(1, "Reversing move -------------------------");
      for (int i = 0; i < pendingMove.firstFreeSlot(); i++) {
        if (pendingMove.fromPoints[i] >= 1 &&
            pendingMove.fromPoints[i] <= 24)
          pendingMove.fromPoints[i] = (byte) (25 - pendingMove.fromPoints[i]);
        if (pendingMove.toPoints[i] >= 1 &&
            pendingMove.toPoints[i] <= 24)
          pendingMove.toPoints[i] = (byte) (25 - pendingMove.toPoints[i]);
      }
    }
    // A move that arrives before startTurn asks for it is kept in pendingMove and submitted on the
    // next call.
    if (wantMove) {
      Log.log(1, "FA: Move received " + pendingMove);
      owner.applyMove(this, pendingMove);
      wantMove = false;
    }
    else {
      Log.log(1, "FA: Move (cached) received " + pendingMove);
      moveCached = true;
    }
    Log.popTrace(getClass(), "moveReceived");
  }
  
  public final void receiveLine(final String line) {
    Log.pushTrace(getClass(), "receiveLine");
    // Lines starting with "2 " or "5 ", and the line "6", are not logged.
    if (!(line.startsWith("2 ") || line.startsWith("5 ") || line.equals("6"))) {
      Log.log(1, "FA: " + line);
    }
    // Only the first move line after a board line is parsed, because moveParsed is cleared only
    // when a new board line arrives.
    if (line.startsWith(name + " moves") || line.startsWith("The only possible")) {
      if (!moveParsed) {
        moveReceived(line);
        moveParsed = true;
      } else {
        Log.log(1, "FA: Skipping move.");
      }
    } else if (line.startsWith("board")) {
      moveParsed = false;
      final SearchOptions params = PositionParser.parsePosition(line);
      Log.log(0, "Parsed dices: " + params.die2 + ":" + (params.player == rollIndex));
      // A die2 of 0 means the board line carries no dice, so the stored dice and any waiting
      // thread are left alone.
      if (params.die2 != 0) {
        // The dice are written under the array's own monitor and notifyAll wakes getDice when
        // it is blocked in wait. gettingDice is read under it too, so a getDice woken here
        // still counts as collecting these dice.
        boolean free;
        synchronized (dices) {
          // die2 goes in the first slot. getDice treats that slot as the signal that dice are
          // present.
          dices[0] = params.die2;
          dices[1] = params.die1;
          dices.notifyAll();
          Log.log(1, "Dices notified");
          free = !gettingDice;
        }
        // Only dice belonging to this player's rollIndex lead to a roll request.
        if (params.player == rollIndex) {
          // While getDice is already collecting dice, no new request is made; otherwise the
          // request is made now or held back until a move is wanted. startTurn holds this object
          // too, so it cannot ask for a move between the check and the caching.
          if (free) {
            synchronized (this) {
              if (wantMove) {
                Log.log(1, "Getting dice for FibsAgent");
                owner.roll(rollIndex);
              }
              else {
                Log.log(1, "Setting dicesReady true");
                dicesCached = true;
              }
            }
          }
        }
      }
    } else if (line.equals(name + " can't move.")) {
      // A null move tells the game that the remote player cannot move.
      owner.applyMove(this, null);
    } else if (line.equals("You can't move.")) {
      ((BackgammonGame)owner.opponentOf(this)).forceDanceMove();
    } else if (line.startsWith(name + " gives up.")) {
      // The remote player giving up after a double counts as rejecting it.
      owner.rejectDouble(this);
    } else if (line.startsWith(name + " accepts the double.")) {
      // acceptDouble runs on its own thread, so receiveLine returns at once and can go on reading
      // lines.
      new Thread(new Runnable() {
        public void run() {
          gameOf(FibsAgent.this).acceptDouble(selfOf(FibsAgent.this));
        }
      }).start();
    } else if (line.startsWith(name + " doubles")) {
      owner.offerDouble(this);
    } else if (line.startsWith(name + " wants to resign")) {
      resignPending = true;
      final String[] parsed = PositionParser.split(line, ' ');
      // Token 7 of the resign line holds a point value, which is divided by the cube value before
      // the owner decides; a missing token throws here.
      if (!owner.offerResign(this, Integer.parseInt(parsed[7]) / owner.board.cubeValue)) {
        // When the owner declines, the reject is sent at once. Otherwise resignPending stays true,
        // and onGameEnd sends the accept.
        FibsConnection.sendCommand("reject");
        resignPending = false;
      }
    } else if (line.startsWith(name + " accepts and wins")) {
      // Wakes acceptsResign, which returns resignAccepted.
      synchronized (resignLock) {
        resignAccepted = true;
        resignLock.notifyAll();
      }
    } else if (line.startsWith(name + " rejects. The game")) {
      synchronized (resignLock) {
        resignAccepted = false;
        resignLock.notifyAll();
      }
    } else if ((line.startsWith(name + " wins the") || line.startsWith("You win the")) && line.indexOf("match") > 0) {
      PlayerListScreen.registerListener();
      if (Obmevex.fibsEndGameMessage != null && Obmevex.fibsEndGameMessage.length() > 0) {
        FibsConnection.sendCommand("TELL " + name + " " + Obmevex.fibsEndGameMessage);
      }
    } else if (line.startsWith("8 " + name + " ")) {
      final Alert alert = new Alert("Game end",
        "Your opponent left the game which will be saved to resume later.",
        null, AlertType.INFO);
      Obmevex.getDisplay().setCurrent(alert, PlayerListScreen.instance);
      PlayerListScreen.registerListener();
    } else if (line.startsWith("9 ")) {
      // The message is the text after the third space, so "9 bob 0 hello there" gives "hello
      // there" from sender bob.
      final String[] ar = PositionParser.split(line, ' ');
      final String sender = ar[1];
      final String message = line.substring(
        line.indexOf(' ', line.indexOf(' ', line.indexOf(' ') + 1) + 1) + 1);
      owner.sendMessage(this, message, sender);
    } else if (line.startsWith("12 ") || line.startsWith("14 ") || line.startsWith("15 ")) {
      final String[] ar = PositionParser.split(line, ' ');
      final String sender = ar[1];
      // For these kinds, the message follows the second space, so "12 bob hi" gives "hi".
      final String message = line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1);
      owner.sendMessage(this, message, sender);
    } else if (line.startsWith("rating calculation")) {
      opponentRating = null;
      ownRating = null;
    } else if (line.startsWith("change for")) {
      // The rating text is everything after the first '='. It is stored as ownRating when the line
      // names this agent and as opponentRating otherwise.
      final String rateStr = line.substring(line.indexOf("=")+1);
      if (line.indexOf(" " + name + ":") != -1) {
        ownRating = rateStr;
        ratingName = name;
      } else {
        opponentRating = rateStr;
      }
    }
    Log.popTrace(getClass(), "receiveLine");
  }
  
  public final boolean acceptsResign(int type, Board position, int d0, int d1) {
    String cmd = "resign ";
    // Type 2 sends g, type 3 sends b, and any other type sends n.
    switch(type) {
    case 2:
      cmd += "g";
      break;
    case 3:
      cmd += "b";
      break;
    default:
      cmd += "n";
      break;
    }
    // Sent while holding the lock, so the reply cannot be handled before this thread waits.
    synchronized (resignLock) {
      FibsConnection.sendCommand(cmd);
      try {
        // The wait has no loop. An interrupt falls through and returns whatever resignAccepted
        // already holds.
        resignLock.wait();
      } catch(InterruptedException e) {
        e.printStackTrace();
      }
    }
    return resignAccepted;
  }
  
  /**
   * A take of this player's double is sent as accept first; the doubler's roll then comes from the
   * server, as a roll sent now would fall on the next turn. Otherwise roll is sent only when no
   * dice are cached. The call blocks until receiveLine supplies them.
   */
  public synchronized final Dice getDice(boolean unsorted) {
    Log.pushTrace(getClass(), "_getDice");
    gettingDice = true;
    Log.log(1, "_getDice entering " + dices[0] + ":" + dices[1]);
    // taken is true when the last move was the opponent accepting a double.
    final boolean taken = owner.lastMove != null &&
        owner.lastMove.isAccept() &&
        owner.lastMove.player == owner.opponentOf(this).rollIndex;
    if (taken) {
      FibsConnection.sendCommand("accept");
    }
    synchronized (dices) {
      if (dices[0] == -1) {
        if (!taken) {
          FibsConnection.sendCommand("roll");
        }
        try {
          // There is a single wait, and if it ends without dice, an IllegalStateException is
          // thrown instead of waiting again.
          dices.wait();
        } catch(InterruptedException e) {
          Log.logException(3, "Interrupted while waiting for dices", e);
          e.printStackTrace();
        }
        if (dices[0] == -1) {
          Log.log(3, "dices[0] is still -1");
          throw new IllegalStateException("FibsAgent::_getDice waited a minute without any roll received.");
        }
      }
    }
    Log.log(1, "_getDice returning " + dices[0] + ":" + dices[1]);
    final int ret = dices[0];
    // Clearing the first slot makes the next call wait for a fresh board line.
    dices[0] = -1;
    gettingDice = false;
    Log.popTrace(getClass(), "_getDice");
    // With dices {2, 5}, unsorted gives Dice(0, 5, 2) and sorted gives Dice(0, 2, 5).
    return unsorted ? new Dice(0, dices[1], ret): new Dice(0, Math.min(ret, dices[1]), Math.max(ret, dices[1]));
  }
  
  public final void replay(long seed, int count) {}
  public final void reset() {}
  public final boolean canRollAhead() { return false; }
  
  public final void onGameEnd() {
    // Dice left from the game are cleared so that the next getDice waits for new ones.
    dices[0] = -1;
    final Action action = owner.getLastMove();
    // A final checker move made by the other side is still forwarded. Failing that, a pending
    // remote resign is accepted.
    if (action.player != rollIndex && !action.movesNoChecker()) {
      sendMove(action);
    } else if (resignPending) {
      resignPending = false;
      FibsConnection.sendCommand("accept");
    }
  }
  
  public final void onGameScored(boolean first) {}
  
  public final void onDoubleRejected(PlayerBase opponent) {
    // The reject is sent only when the double was refused by the other side, not by this remote
    // player.
    if (opponent != this) {
        FibsConnection.sendCommand("reject");
    }
  }
  
  public final void onStop() {
    FibsConnection.sendCommand("join");
  }
  
  public static boolean showRatingChange() {
    // The text is shown only once both changes are known. Otherwise the player list is restored
    // and false is returned.
    if (ownRating != null && opponentRating != null) {
      BackgammonCanvas.showMessageText(
        Localizer.translate("Rating change") + "\n" +
        Obmevex.fibsUser + ": " + opponentRating + "\n" +
        ratingName + ": " + ownRating, true);
      return true;
    }
    PlayerListScreen.restoreList();
    return false;
  }

  /**
   * selfOf and gameOf let the anonymous Runnable in receiveLine reach this instance's fields.
   */
  public static FibsAgent selfOf(FibsAgent inst) {
    return inst.self;
  }
  
  public static Game gameOf(FibsAgent inst) {
    return inst.owner;
  }
}
