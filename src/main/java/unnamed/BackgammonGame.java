/*
 * Runs a human player's side of a backgammon game on a shared canvas: it shows and hides soft-key
 * commands, turns key and point presses into checker steps, and hands finished moves, cube answers
 * and resignations to `owner`. After a roll, `startTurn` generates every legal whole-turn move
 * into `moves`. Each step from `confirmMove` is recorded in `currentMove` and replayed onto the
 * working board `game`. `refreshMovable` then narrows `moves` to those still consistent with the
 * steps and marks which points can be chosen, while `selectTarget` moves the highlight among them.
 * `activeCommands` mirrors what is on the canvas, and `inputState` bit flags gate which keys act.
 * When the tutor is on, a shared `TutorThread` and `tutorHint` let move and cube choices be
 * checked before they are passed on.
 */
package unnamed;

import obmevex.Obmevex;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class BackgammonGame extends PlayerBase
		implements
			CommandListener,
			Painter,
			Runnable,
			ChatListener,
			ActionHandler,
			StatusListener {
	/**
	 * Four hundredths in `FixedMath` units; a confirmed move whose equity trails the tutor's best
	 * by more than this gets a warning.
	 */
	public static final int EQUITY_THRESHOLD = FixedMath.fromInt(4) / 100;
	/**
	 * Shared by every instance and used for the info views and the equity graph; `showMoveInfo`
	 * changes its ply level before each use.
	 */
	private static GameEngine engine = GameEngine.createDefault();
	/**
	 * Legal whole-turn moves still consistent with the steps entered so far; `refreshMovable`
	 * replaces it with the filtered list, and it is cleared once the move is handed on.
	 */
	private ObjectList moves = new ObjectList();
	private Action currentMove;
	/**
	 * The owner's board object itself (assigned in `startTurn`), so rebuilding it from `board` and
	 * applying `currentMove` changes the position the canvas and owner see.
	 */
	private Board game;
	/**
	 * Copy of the position at the start of the turn; reset and each new step rebuild `game` from
	 * it.
	 */
	private Board board;
	/**
	 * Steps entered this turn; it picks the die in `getMoveDie` and the dice-used display.
	 */
	private int turnMoves;
	private Dice dice;
	private int resignChoice;
	/**
	 * Cube evaluation used to warn about doubling, rolling, accepting or dropping; null disables
	 * those warnings.
	 */
	private MoveResult tutorHint;
	private String previousTitle;
	private boolean vsComputer;
	private boolean forceMoveActive;
	/**
	 * Bit flags gating `handleKey` and presses: 15 while moving, 0 for no input, 4 while a warning
	 * waits, 5 after a scored game, 255 while an info view has suspended the other commands.
	 */
	private int inputState = 0;
	/**
	 * Checked under the `tutorSession` lock when confirming; while it is false the confirm is held
	 * back with a waiting message.
	 */
	public boolean tutorFinished;
	/**
	 * One tutor thread shared by all instances; the constructor points it at the newest game.
	 */
	private static TutorThread tutorSession;
	private String saveNamePrefix;
	/**
	 * Mirror of the commands put on the canvas through `showCommand`, so presence checks and
	 * suspend/restore work on the same set.
	 */
	private Vector activeCommands = new Vector();
	/**
	 * Snapshot of `activeCommands` taken before the save-position menu and re-added by
	 * `restoreSavedCommands`.
	 */
	private Command[] savedCommands;
	/**
	 * Highlighted point index, or -1 when nothing has been chosen yet.
	 */
	private byte selectedPoint = -1;
	/**
	 * Source point of the step being entered; destinations are looked for from here.
	 */
	private byte lastMovedPoint = -1;
	public boolean positionMode;
	/**
	 * Indexed by point 0 to 26; after `refreshMovable(true)` it marks step sources, after
	 * `refreshMovable(false)` step destinations.
	 */
	private boolean[] pointIsMovable = new boolean[27];
	private byte movableCount;
	/**
	 * Key code of the last info request, kept so the 2-ply command can repeat it.
	 */
	private static int lastDiceValue = 0;
	public static final Command confirmCommand = new Command(
			Localizer.translate("Confirm"), Command.SCREEN, 0);
	public static final Command resetCommand = new Command(
			Localizer.translate("Reset"), Command.SCREEN, 3);
	public static final Command diceCommand = new Command(
			Localizer.translate("Dice"), Command.SCREEN, 1);
	public static final Command doubleCommand = new Command(
			Localizer.translate("Double"), Command.SCREEN, 3);
	public static final Command acceptCommand = new Command(
			Localizer.translate("Accept"), Command.SCREEN, 1);
	public static final Command dropCommand = new Command(
			Localizer.translate("Drop"), Command.SCREEN, 2);
	public static final Command showMoveCommand = new Command(
			Localizer.translate("Show move"), Command.SCREEN, 4);
	public static final Command switchDiceCommand = new Command(
			Localizer.translate("Switch dice"), Command.SCREEN, 2);
	public static final Command resignNormalCommand = new Command(
			Localizer.translate(Localizer.phrases[0]), Command.SCREEN, 5);
	public static final Command resignGammonCommand = new Command(
			Localizer.translate(Localizer.phrases[1]), Command.SCREEN, 6);
	public static final Command resignBackgammonCommand = new Command(
			Localizer.translate(Localizer.phrases[2]), Command.SCREEN, 7);
	public static final Command acceptOfferCommand = new Command(
			Localizer.translate("Accept"), Command.SCREEN, 1);
	public static final Command rejectOfferCommand = new Command(
			Localizer.translate("Reject"), Command.SCREEN, 2);
	public static final Command savePositionCommand = new Command(
			Localizer.translate("Save Position"), Command.SCREEN, 4);
	public static final Command yesCommand = new Command(
			Localizer.translate("Yes"), Command.SCREEN, 0);
	public static final Command noCommand = new Command(
			Localizer.translate("No"), Command.SCREEN, 1);
	public static final Command okResultCommand = new Command(
			Localizer.translate("Ok"), Command.SCREEN, 0);
	public static final Command okCommand = new Command(
			Localizer.translate("Ok"), Command.SCREEN, 0);
	private static final Command rethinkCommand = new Command(
			Localizer.translate("Rethink"), Command.SCREEN, 1);
	private static final Command diceAutoCommand = new Command(
			Localizer.translate("Dice"), Command.SCREEN, 1);
	private static final Command doubleAutoCommand = new Command(
			Localizer.translate("Double"), Command.SCREEN, 1);
	private static final Command dropAutoCommand = new Command(
			Localizer.translate("Drop"), Command.SCREEN, 1);
	private static final Command acceptAutoCommand = new Command(
			Localizer.translate("Accept"), Command.SCREEN, 1);
	private static final Command continueWarnCommand = new Command(
			Localizer.translate("Continue"), Command.SCREEN, 0);
	private static final Command continueDoubleCommand = new Command(
			Localizer.translate("Continue"), Command.SCREEN, 0);
	private static final Command continueRollCommand = new Command(
			Localizer.translate("Continue"), Command.SCREEN, 0);
	private static final Command acceptDoubleCommand = new Command(
			Localizer.translate("Accept"), Command.SCREEN, 0);
	private static final Command dropDoubleCommand = new Command(
			Localizer.translate("Drop"), Command.SCREEN, 0);
	private static final Command hintCommand = new Command(
			Localizer.translate("Hint"), Command.SCREEN, 3);
	private static final Command exitGameCommand = new Command(
			Localizer.translate("Exit game"), Command.SCREEN, 10);
	private static final Command okFinalCommand = new Command(
			Localizer.translate("Ok"), Command.SCREEN, 5);
	public static final Command separatorCommand = new Command("---",
			Command.SCREEN, 4);
	public static final Command continueCommand = new Command(
			Localizer.translate("Continue"), Command.SCREEN, 1);
	public static final Command sameDiceCommand = new Command(
			Localizer.translate("Same dices"), Command.SCREEN, 8);
	public static final Command swapDiceCommand = new Command(
			Localizer.translate("Swap dices"), Command.SCREEN, 8);
	public static final Command okAckCommand = new Command(
			Localizer.translate("Ok"), Command.SCREEN, 1);
	public static final Command saveCommand = new Command(
			Localizer.translate("Save"), Command.SCREEN, 2);
	/**
	 * `removeAllCommands` hides each command in this list; `messageCommand`, `sendMessageCommand`
	 * and `twoPlyCommand` are not in it, so they stay on screen across that call.
	 */
	public static final Command[] allCommands = new Command[]{
			confirmCommand, resetCommand, diceCommand, doubleCommand,
			acceptCommand, dropCommand, showMoveCommand, resignNormalCommand,
			resignGammonCommand, resignBackgammonCommand, acceptOfferCommand,
			rejectOfferCommand, rethinkCommand, continueWarnCommand,
			hintCommand, okResultCommand, switchDiceCommand, exitGameCommand,
			diceAutoCommand, continueDoubleCommand, continueRollCommand,
			doubleAutoCommand, dropAutoCommand, acceptDoubleCommand, okCommand,
			acceptAutoCommand, dropDoubleCommand, okAckCommand, saveCommand,
			yesCommand, noCommand, sameDiceCommand, swapDiceCommand,
			continueCommand, separatorCommand, okFinalCommand,
			savePositionCommand};
	public static final Command messageCommand = new Command("Message",
			Command.SCREEN, 0);
	public static final Command sendMessageCommand = new Command(
			"Send message", Command.SCREEN, 20);
	public static final Command twoPlyCommand = new Command(
			Localizer.translate("2-Ply"), Command.SCREEN, 2);
	/**
	 * Handshake for `acceptsResign`: `commandAction` writes both under `offerLock` and notifies
	 * the waiting thread.
	 */
	private boolean offerResult, offerAnswered;
	private Object offerLock = new Object();
	/**
	 * -2 means no suspended state; otherwise the `inputState` to restore when the info view
	 * closes.
	 */
	private int savedInputState = -2;

	/**
	 * Stops the shared tutor thread and drops it, so the next `startTutorSession` creates a new
	 * one.
	 */
	public static void disposeTutor() {
		if (tutorSession != null) {
			tutorSession.shutdown();
			tutorSession = null;
		}
	}

	/**
	 * Rebinds an existing tutor thread to this instance so its results reach the current game.
	 */
	public BackgammonGame(String text) {
		super(text);
		if (tutorSession != null)
			tutorSession.game = this;
	}

	/**
	 * A `newState` of -1 leaves `inputState` unchanged.
	 */
	private void addCommands(Command[] commands, int newState) {
		for (int i = 0; i < commands.length; ++i)
			showCommand(commands[i]);
		if (newState != -1)
			inputState = newState;
	}

	/**
	 * Null is ignored, so `showWarning` can pass fewer than three commands; the vector check keeps
	 * each command listed once.
	 */
	private void showCommand(Command cmd) {
		if (cmd != null) {
			BackgammonCanvas.getInstance().addCommand(cmd);
			if (!activeCommands.contains(cmd))
				activeCommands.addElement(cmd);
		}
	}

	private void hideCommand(Command cmd) {
		BackgammonCanvas.getInstance().removeCommand(cmd);
		if (activeCommands.contains(cmd))
			activeCommands.removeElement(cmd);
	}

	/**
	 * With the tutor on, the position is evaluated first so the accept and drop handlers can warn
	 * against a poor answer.
	 */
	public final void onDoubleOffered() {
		if (Obmevex.tutor) {
			SearchOptions position = new SearchOptions(owner);
			tutorHint = GameEngine.getInstance().evaluate(position, true);
		}
		BackgammonCanvas
				.showMessage(new StringBuffer().append(Localizer
						.translate("Double")).append("?").toString());
		showCommand(acceptCommand);
		showCommand(dropCommand);
		BackgammonCanvas.getInstance().setCommandListener(this);
		BoardCanvas.setInputHandler(this);
	}

	/**
	 * All commands are taken off before the directory list is shown; `directoryChosen` or
	 * `saveCancelled` continues the save.
	 */
	private void showMenuScreen() {
		BackgammonCanvas.showMessage(null);
		removeAllCommands();
		DirectoryList menu = new DirectoryList(this, false, false);
		Obmevex.getDisplay().setCurrent(menu);
	}

	/**
	 * Moves the highlight among the points marked in `pointIsMovable`. Points 0 to 12 form one
	 * half and 13 to 26 the other. In the lower half `dir` 1 goes to the next higher movable index
	 * and 2 to the next lower; in the upper half these directions are reversed. `dir` 3 jumps to
	 * the highest movable upper point, 4 to the highest movable lower point, 5 to the nearest
	 * movable point and 0 to the highest movable index.
	 */
	private final void selectTarget(int dir, boolean animate) {
		if (movableCount == 0)
			return;
		// For the player with `rollIndex` 1 the half-jumps 3 and 4 are swapped.
		if (rollIndex == 1) {
			if (dir == 3)
				dir = 4;
			else if (dir == 4)
				dir = 3;
		}
		// `minDiff` only matters for `dir` 5, where a strictly closer point replaces the target,
		// so the first of equally near points wins.
		byte target = -1;
		byte minDiff = (byte) 100;
		byte minMovable = (byte) 99;
		byte minHome = (byte) 99;
		byte maxMovable = (byte) -99;
		byte maxHome = (byte) -99;
		byte p;
		// The first pass finds the lowest and highest movable index in each half; these are the
		// wrap-around targets.
		for (p = (byte) 0; p < 27; ++p) {
			if (!pointIsMovable[p]) {
				continue;
			}
			if (p > 12) {
				if (p < minHome)
					minHome = p;
				if (p > maxHome)
					maxHome = p;
			} else {
				if (p < minMovable)
					minMovable = p;
				if (p > maxMovable)
					maxMovable = p;
			}
		}
		// The conditions below are true when `p` is not a candidate for the direction; the else
		// branch takes `p`, and since `p` rises, later candidates override earlier ones unless
		// `target` is tested.
		for (p = (byte) 0; p < 27; ++p) {
			if (!pointIsMovable[p]) {
				continue;
			}
			if (selectedPoint <= 12) {
				// Example with movable 3, 7 and 10 and 7 selected: `dir` 1 takes 10, the first
				// above; `dir` 2 takes 3, the last below. With 10 selected, `dir` 1 finds no
				// candidate and wraps to 3.
				if (dir != 0
						&& (dir != 1 || p <= selectedPoint || p > 12 || target != -1)
						&& (dir != 2 || p >= selectedPoint && p != 26)
						&& (dir != 3 || p <= 12 || p == 26)
						&& (dir != 5 || minDiff <= Math.abs(selectedPoint - p))) {
					// wrap around within the same half of the board
					if (dir == 1 && p == maxMovable && selectedPoint == p) {
						target = minMovable;
						minDiff = (byte) Math.abs(target - selectedPoint);
					} else if (dir == 2 && p == minMovable && selectedPoint == p) {
						target = maxMovable;
						minDiff = (byte) Math.abs(target - selectedPoint);
					}
				} else {
					target = p;
					minDiff = (byte) Math.abs(p - selectedPoint);
				}
			} else if (dir != 0
					&& (dir != 1 || (p >= selectedPoint || p <= 12)
							&& (selectedPoint != 26 || target != -1))
					&& (dir != 2 || p <= selectedPoint || target != -1)
					&& (dir != 4 || p > 12 || selectedPoint == 26)
					&& (dir != 5 || minDiff <= Math.abs(selectedPoint - p))) {
				// Upper-half wrap: from the lowest movable point `dir` 1 wraps to the highest, and
				// from the highest `dir` 2 wraps to the lowest.
				if (dir == 1 && p == minHome && selectedPoint == p) {
					target = maxHome;
					minDiff = (byte) Math.abs(target - selectedPoint);
				} else if (dir == 2 && p == maxHome && selectedPoint == p) {
					target = minHome;
					minDiff = (byte) Math.abs(target - selectedPoint);
				}
			} else {
				target = p;
				minDiff = (byte) Math.abs(p - selectedPoint);
			}
		}
		// With no candidate the selection stays where it was.
		if (target == -1)
			return;
		selectedPoint = target;
		if (animate) {
			// The preview box marks where the selected checker would land: the target minus the
			// die in play, e.g. target 13 with die 3 gives 10.
			int box = target - dice.dieTwo;
			if (dice.dieTwo != dice.dieOne) {
				// Before any step with unequal dice, the die is inferred from the remaining moves:
				// a step from the target that covers `dieOne` or `dieTwo` exactly, or bears off to
				// 0 with less, decides it, and -1 means no box.
				if (currentMove.firstFreeSlot() == 0) {
					boolean usedOne = false;
					boolean usedTwo = false;
					for (int i = 0; i < moves.size; i++) {
						Action act = (Action) moves.get(i);
						for (int j = 0; j < act.firstFreeSlot(); j++) {
							if (act.fromPoints[j] == target
									&& (Math.abs(act.toPoints[j]
											- act.fromPoints[j]) == dice.dieOne || (act.toPoints[j] == 0 && Math
											.abs(act.toPoints[j]
													- act.fromPoints[j]) < dice.dieOne)))
								usedOne = true;
							else
								if (act.fromPoints[j] == target
									&& (Math
											.abs(act.toPoints[j]
													- act.fromPoints[j]) == dice.dieTwo || (act.toPoints[j] == 0 && Math
											.abs(act.toPoints[j]
													- act.fromPoints[j]) < dice.dieTwo)))
								usedTwo = true;
						}
					}
					if (usedTwo) {
						box = target - dice.dieTwo;
					} else if (usedOne) {
						box = target - dice.dieOne;
					} else {
						box = -1;
					}
				} else
					box = target - dice.dieOne;
			}
			BackgammonCanvas.setSelection(rollIndex, selectedPoint, (byte) box);
		}
	}

	/**
	 * Keeps only the moves whose steps contain every step of `currentMove`, matched as a multiset.
	 * With `updateMovable` true it marks the sources of their unused steps where the player still
	 * has a checker; with false it marks the destinations of unused steps leaving
	 * `lastMovedPoint`. Example: after 13→8, the move {13→8, 8→5} is kept and marks 8, while
	 * {24→18, 24→21} is dropped.
	 */
	private final void refreshMovable(boolean updateMovable) {
		ObjectList keepMoves = new ObjectList();
		for (byte i = 0; i < pointIsMovable.length; ++i)
			pointIsMovable[i] = false;
		// With no steps entered, `moveSize` is 0, so every move matches and all sources are
		// marked.
		int moveSize = currentMove.firstFreeSlot();
		Enumeration checkMoves = moves.elements();
		movableCount = 0;
		byte[] fromPoints = currentMove.fromPoints;
		byte[] toPoints = currentMove.toPoints;
		while (checkMoves.hasMoreElements()) {
			// Tracks which steps of the candidate are already consumed, so two identical entered
			// steps need two identical steps in the move; four slots cover a doubles turn.
			boolean[] used = new boolean[4];
			Action act = (Action) checkMoves.nextElement();
			int matches = 0;
			byte[] actFrom = act.fromPoints;
			byte[] actTo = act.toPoints;
			// Setting `j` to `actSize` ends the inner loop once a step is matched, so one entered
			// step consumes one slot.
			for (byte i = 0; i < moveSize; ++i) {
				int actSize = act.firstFreeSlot();
				for (int j = 0; j < actSize; ++j) {
					if (!used[j] && actFrom[j] == fromPoints[i]
							&& actTo[j] == toPoints[i]) {
						++matches;
						used[j] = true;
						j = actSize;
					}
				}
			}
			if (matches == moveSize) {
				keepMoves.add(act);
				if (updateMovable) {
					for (byte k = 0; k < act.firstFreeSlot(); ++k) {
						byte from = act.fromPoints[k];
						// The sign test checks that the point still holds the player's own
						// checkers in `game`, the board with the entered steps applied.
						if (!pointIsMovable[from]
								&& !used[k]
								&& game.getPoint(rollIndex, from) * rollIndex > 0) {
							++movableCount;
							pointIsMovable[from] = true;
						}
					}
				} else {
					for (byte k = 0; k < act.firstFreeSlot(); ++k) {
						if (!used[k] && lastMovedPoint == act.fromPoints[k]
								&& !pointIsMovable[act.toPoints[k]]) {
							++movableCount;
							pointIsMovable[act.toPoints[k]] = true;
						}
					}
				}
			}
		}
		// The narrowed list becomes the new `moves`, so later calls only filter further until the
		// move is reset or regenerated.
		moves = keepMoves;
	}

	private void removeAllCommands() {
		for (int i = 0; i < allCommands.length; ++i)
			hideCommand(allCommands[i]);
	}

	private void switchDice() {
		dice.swapDice();
		BackgammonCanvas.getInstance().setDice(dice);
		selectTarget(5, true);
	}

	/**
	 * The first step uses dieOne and every later step uses dieTwo. switchDice swaps the dice to
	 * match the order in which they are played.
	 */
	private int getMoveDie() {
		return (turnMoves > 0 ? dice.dieTwo : dice.dieOne);
	}

	/**
	 * Touch entry: a pending roll rolls, warnings are answered through `tryContinue`, -1 is the
	 * dice area and 26 can reset. A movable point is selected and confirmed through `handleKey`
	 * with `Canvas.FIRE` (8).
	 */
	public final void onPointPressed(byte point) {
		Log.log(0, new StringBuffer().append("userPressed inputState=")
				.append(inputState).append(" pos=").append(point).toString());
		if (inputState == 0)
			return;
		if (activeCommands.contains(diceCommand)) {
			commandAction(diceCommand, BackgammonCanvas.getInstance());
			return;
		}
		// Bit 4 of `inputState` is set both during a move and while a warning is showing.
		if (((inputState & 4) == 4) && tryContinue(point))
			return;
		if (point == -1) {
			if (activeCommands.contains(switchDiceCommand)) {
				commandAction(switchDiceCommand, BackgammonCanvas.getInstance());
				return;
			}
			if (activeCommands.contains(confirmCommand)) {
				commandAction(confirmCommand, BackgammonCanvas.getInstance());
				return;
			}
		} else if (point == 26 && activeCommands.contains(resetCommand)) {
			commandAction(resetCommand, BackgammonCanvas.getInstance());
			return;
		} else if (pointIsMovable[point]) {
			selectedPoint = point;
			handleKey(8, BackgammonCanvas.getInstance());
			return;
		} else if ((point == 0 && pointIsMovable[25])
				|| (point == 25 && pointIsMovable[0])) {
			// Points 0 and 25 are mirrored, so pressing one end selects the other when only that
			// one is movable.
			selectedPoint = (byte) (25 - point);
			handleKey(8, BackgammonCanvas.getInstance());
		}
	}

	/**
	 * Picks the first available answer to a warning or end-of-game prompt; rethink only answers a
	 * press on point 26.
	 */
	private final boolean tryContinue(int point) {
		boolean result = false;
		if (activeCommands.contains(rethinkCommand) && point == 26) {
			commandAction(rethinkCommand, BackgammonCanvas.getInstance());
			result = true;
		} else if (activeCommands.contains(continueCommand)) {
			commandAction(continueCommand, BackgammonCanvas.getInstance());
			result = true;
		} else if (activeCommands.contains(okAckCommand)) {
			commandAction(okAckCommand, BackgammonCanvas.getInstance());
			result = true;
		} else if (activeCommands.contains(continueWarnCommand)) {
			commandAction(continueWarnCommand, BackgammonCanvas.getInstance());
			result = true;
		}
		return result;
	}

	/**
	 * Each call adds one step: `selectedPoint` is taken as the source, a destination is chosen,
	 * the step is stored and applied, and the sources for the next step are recomputed.
	 */
	private final void confirmMove() {
		if (activeCommands.contains(diceCommand)) {
			commandAction(diceCommand, BackgammonCanvas.getInstance());
			return;
		}
		// While a warning or result prompt is up, the select key answers it instead of moving.
		if (((inputState & 4) == 4) && tryContinue(selectedPoint))
			return;
		if (movableCount > 0) {
			showCommand(resetCommand);
			hideCommand(showMoveCommand);
			// `turnMoves` is incremented before `getMoveDie`, so in this method `getMoveDie`
			// returns `dieTwo`.
			++turnMoves;
			lastMovedPoint = selectedPoint;
			// `pointIsMovable` now holds the destinations reachable from `lastMovedPoint`.
			refreshMovable(false);
			// With several destinations, the one exactly one die away is preferred, or point 0
			// when bearing off with a die at least as large; with one destination,
			// `selectTarget(0)` takes the only marked point.
			if (movableCount > 1) {
				for (byte p = 0; p < 27; ++p) {
					byte diff = (byte) Math.abs(p - lastMovedPoint);
					if (pointIsMovable[p] && diff == getMoveDie()
							|| (p == 0 && diff <= getMoveDie())) {
						selectedPoint = p;
					}
				}
			} else
				selectTarget(0, false);
			// If the first step used `dieOne`, the dice are swapped so their order matches the
			// order played.
			if (Math.abs(selectedPoint - lastMovedPoint) == dice.dieOne
					&& turnMoves < 2) {
				switchDice();
			}
			int i = currentMove.firstFreeSlot();
			byte pos = selectedPoint;
			currentMove.fromPoints[i] = lastMovedPoint;
			currentMove.toPoints[i] = pos;
			BackgammonCanvas.repaintPoint(lastMovedPoint);
			BackgammonCanvas.repaintPoint(pos);
			// a hit checker goes to the bar
			if (board.getPoint(rollIndex, pos) == -rollIndex) {
				BackgammonCanvas.repaintPoint(0);
			}
			// `game` is rebuilt from the start position plus all steps, not patched, so a hit or
			// bear-off already in `currentMove` is reproduced exactly.
			game.copyFrom(board);
			game.applyMove(currentMove);
			refreshMovable(true);
			// No sources left means the move is complete, so only confirm remains and all four
			// dice are shown as used.
			if (movableCount == 0) {
				BackgammonCanvas.clearSelection();
				showCommand(confirmCommand);
				BackgammonCanvas.getInstance().setDiceUsed(4);
			} else {
				selectedPoint = lastMovedPoint;
				selectTarget(5, true);
				BackgammonCanvas.getInstance().setDiceUsed(turnMoves);
			}
			// Auto-confirm re-enters `confirmMove` for the forced next step, so a chain of forced
			// steps completes in one press.
			if (shouldAutoConfirm())
				confirmMove();
			// The dice order is fixed once a step is made.
			hideCommand(switchDiceCommand);
		} else if (activeCommands.contains(confirmCommand)) {
			commandAction(confirmCommand, BackgammonCanvas.getInstance());
		}
	}

	/**
	 * Returns the first move whose steps all end at point 0, i.e. one that bears off a checker
	 * with every die, or null.
	 */
	private static Action findFinishedMove(ObjectList list) {
		for (int i = 0; i < list.size; i++) {
			byte totalZero = 0;
			Action act = (Action) list.get(i);
			for (byte j = 0; j < act.firstFreeSlot(); j++) {
				totalZero += act.toPoints[j] == 0 ? 1 : 0;
			}
			if (totalZero == act.firstFreeSlot())
				return act;
		}
		return null;
	}

	/**
	 * Sets the whole move at once: `game` shows its result and every die is marked used.
	 */
	private void startMove(Action act) {
		currentMove = act.copy();
		// counted as entered steps, so the analysis keys look at the position after the move
		turnMoves = act.firstFreeSlot();
		game.copyFrom(board);
		game.applyMove(act);
		BackgammonCanvas.getInstance().setBoard(game);
		BackgammonCanvas.clearSelection();
		BackgammonCanvas.getInstance().setDiceUsed(4);
	}

	/**
	 * Only when no contact remains and auto-move is set to all; the finished move is entered but
	 * still waits for confirm, with reset available.
	 */
	private final boolean tryAutoMove() {
		if (!game.hasContact() && Obmevex.autoMove == Obmevex.AUTOMOVE_ALL) {
			Action done;
			if ((done = findFinishedMove(moves)) != null) {
				moves.clear();
				showCommand(confirmCommand);
				movableCount = 0;
				startMove(done);
				showCommand(resetCommand);
				hideCommand(switchDiceCommand);
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether the next step is forced. One remaining move always is. With one movable
	 * source, doubles or a later step are forced; on the first step with unequal dice it is forced
	 * only if every step from the selected point lands on the same point. Example: 24→18 and 24→23
	 * both remaining means the player must choose.
	 */
	private final boolean shouldAutoConfirm() {
		if (movableCount == 0)
			return false;
		if (Obmevex.autoMove == Obmevex.AUTOMOVE_NO)
			return false;
		if (moves.size == 1)
			return true;
		if (movableCount == 1) {
			if (dice.dieTwo == dice.dieOne || turnMoves > 0)
				return true;
			byte p = -1;
			for (int i = 0; i < moves.size; ++i) {
				Action m = (Action) moves.get(i);
				for (int j = 0; j < m.firstFreeSlot(); j++) {
					if (m.fromPoints[j] == selectedPoint) {
						if (p == -1)
							p = m.toPoints[j];
						else if (m.toPoints[j] != p)
							return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The calling thread waits on `offerLock` until `commandAction` handles accept or reject.
	 * `myIndex` 1 to 3 selects the matching resignation phrase.
	 */
	public final boolean acceptsResign(int myIndex, Board cb, int db, int dt) {
		offerAnswered = false;
		BackgammonCanvas.showMessage(new StringBuffer().append(Localizer
				.translate(Localizer.phrases[myIndex - 1])).append("?")
				.toString());
		showCommand(acceptOfferCommand);
		showCommand(rejectOfferCommand);
		BackgammonCanvas.setListener(this);
		BackgammonCanvas.getInstance().setCommandListener(this);
		// An answer given before the wait starts is seen by the loop.
		synchronized (offerLock) {
			try {
				while (!offerAnswered)
					offerLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Input stays off after answering until a new turn sets it.
		inputState = 0;
		return offerResult;
	}

	/**
	 * `requestMove` forces `showMenuCommands` off. The menu branch offers roll, double and resign
	 * before a roll; the `requestMove` branch sets up move entry after a roll; the last branch
	 * offers roll without doubling.
	 */
	public final synchronized void startTurn(boolean showMenuCommands,
			boolean requestMove) {
		if (requestMove)
			showMenuCommands = false;
		// A forced move requested before confirm was available is completed here with no move.
		if (forceMoveActive) {
			Log.log(1, "forceMove active");
			currentMove = null;
			commandAction(confirmCommand, BackgammonCanvas.getInstance());
			forceMoveActive = false;
			return;
		}
		showMessageCommands();
		inputState = 15;
		BackgammonCanvas.getInstance().setCommandListener(this);
		BackgammonCanvas.setListener(this);
		BoardCanvas.setInputHandler(this);
		// Commands are cleared before the branch adds its own, leaving only save-position and the
		// message commands from before.
		removeAllCommands();
		showCommand(savePositionCommand);
		tutorHint = null;
		owner.resetTurn();
		turnMoves = 0;
		dice = null;
		if (showMenuCommands) {
			if (Obmevex.tutor && owner.opponentOf(this).isComputer()) {
				SearchOptions position = new SearchOptions(owner);
				tutorHint = GameEngine.getInstance().evaluate(position, true);
			}
			showCommand(diceCommand);
			showCommand(doubleCommand);
			if (owner.lastMove != null && !owner.lastMove.isCantMove()) {
				showCommand(showMoveCommand);
			} else {
				showCommand(separatorCommand);
			}
			showCommand(resignNormalCommand);
			showCommand(resignGammonCommand);
			showCommand(resignBackgammonCommand);
			showCommand(exitGameCommand);
		} else if (requestMove) {
			// True until `startTutorSession` starts a new analysis, so a game without the tutor
			// can confirm at once.
			tutorFinished = true;
			dice = Game.getSession();
			// Swapping keeps `dieOne` no larger than `dieTwo` when moves are generated.
			if (dice.dieOne > dice.dieTwo) {
				switchDice();
			}
			game = owner.board;
			board = game.copy();
			// No legal move: `currentMove` stays null and confirm passes the turn.
			if (game.generateMoves(rollIndex, dice.dieTwo, dice.dieOne, moves) == 0) {
				currentMove = null;
				BackgammonCanvas.getInstance().setDiceUsed(4);
				showCommand(confirmCommand);
				return;
			}
			// Must run before `refreshMovable`, so a single distinct move is seen as forced.
			resolveDuplicateMoves();
			currentMove = new Action();
			currentMove.player = rollIndex;
			refreshMovable(true);
			selectTarget(0, true);
			startTutorSession();
			if (dice.dieTwo != dice.dieOne) {
				showCommand(switchDiceCommand);
			}
			if (!tryAutoMove() && shouldAutoConfirm())
				confirmMove();
		} else {
			// Shown when neither a roll nor a move is requested, without the double command.
			showCommand(showMoveCommand);
			showCommand(diceCommand);
			showCommand(resignNormalCommand);
			showCommand(resignGammonCommand);
			showCommand(resignBackgammonCommand);
			showCommand(exitGameCommand);
		}
	}

	/**
	 * The tutor only runs against the computer; it is given the position after the roll so its
	 * hint is ready by confirm.
	 */
	private void startTutorSession() {
		if (Obmevex.tutor && owner.opponentOf(this).isComputer()) {
			tutorFinished = false;
			if (tutorSession == null)
				tutorSession = new TutorThread(new SearchOptions(owner), this);
			else {
				tutorSession.setPosition(new SearchOptions(owner));
			}
		}
	}

	/**
	 * Only a pair of moves is checked: if both give the same position, the second is dropped.
	 * Example: 3-1 played 8→5→4 or 8→7→4.
	 */
	private void resolveDuplicateMoves() {
		if (moves.size == 2) {
			Board oneMove = board.copy();
			Board twoMoves = board.copy();
			oneMove.applyMove((Action) moves.get(0));
			twoMoves.applyMove((Action) moves.get(1));
			if (oneMove.equals(twoMoves))
				moves.removeAt(1);
		}
	}

	/**
	 * For an opponent that is not the AI, shows the read command if messages are waiting,
	 * otherwise the send command. Against the AI both are taken off, as an online match leaves
	 * them on the shared canvas.
	 */
	private void showMessageCommands() {
		if (!owner.opponentOf(this).isComputer()) {
			if (InboxForm.pendingCount() == 0) {
				showCommand(sendMessageCommand);
			} else {
				showCommand(messageCommand);
			}
		} else {
			hideCommand(sendMessageCommand);
			hideCommand(messageCommand);
		}
	}

	/**
	 * Dispatches every command on the canvas. Commands that leave the canvas or change the turn
	 * return; `rethinkCommand` falls through to the reset branch after its own setup.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		// Closes an info or graph view; the info commands are hidden before `restoreCommands`,
		// which would otherwise re-add them from `activeCommands`.
		if (cmd == okCommand) {
			hideCommand(okCommand);
			hideCommand(twoPlyCommand);
			restoreCommands();
			BackgammonCanvas.getInstance().graphData = null;
			BackgammonCanvas.showMessage(previousTitle);
			return;
		}
		// -99 makes `showMoveInfo` repeat the last request at 2-ply.
		if (cmd == twoPlyCommand) {
			showMoveInfo(-99);
			return;
		}
		// Commands are snapshotted before the menu removes them, so `returnFromSave` can put them
		// back.
		if (cmd == savePositionCommand) {
			positionMode = true;
			saveCommands();
			showMenuScreen();
			return;
		}
		// After this setup the reset branch below restarts the move, leaving only the hint
		// command.
		if (cmd == rethinkCommand) {
			inputState = 15;
			BackgammonCanvas.showMessage(null);
			removeAllCommands();
			showCommand(hintCommand);
		}
		// Against the computer, the move is checked against the tutor's best before being handed
		// on.
		if (cmd == confirmCommand || cmd == continueWarnCommand) {
			removeAllCommands();
			// If the tutor is still working, the confirm is held with a waiting message.
			if (tutorSession != null && cmd == confirmCommand
					&& owner.opponentOf(this).isComputer()) {
				synchronized (tutorSession) {
					if (!tutorFinished) {
						BackgammonCanvas.showMessage(Localizer
								.translate("Waiting for tutor to complete"));
						tutorSession.hintRequested = true;
						return;
					}
				}
				// The player's move is scored from the opponent's side with no dice, and the
				// tutor's top hint from the player's side.
				if (tutorSession.lastHint.size > 0) {
					SearchOptions mePos = new SearchOptions(owner);
					mePos.position.applyMove(currentMove);
					mePos.player = (short) Board.opponentOf(mePos.player);
					mePos.die1 = 0;
					mePos.die2 = 0;
					MoveResult betterHint = TutorThread.getTutor().evaluate(
							mePos, false);
					Move worseHint = (Move) tutorSession.lastHint.get(0);
					int equityAfterMove = betterHint.equityFor(false);
					int equityAfterHint = worseHint.equity.equityFor(true);
					// In a match, both equities go through the same Segment cost before they are
					// compared.
					if (owner.matchLength >= 1) {
						// Points still needed by each side: with a 7-point match, `score1` 3,
						// `score2` 5 and `rollIndex` -1, `meLeft` is 4 and `oppLeft` is 2.
						int total = owner.matchLength;
						int meLeft = total
								- (rollIndex == -1 ? owner.score1
										: owner.score2);
						int oppLeft = total
								- (rollIndex != -1 ? owner.score1
										: owner.score2);
						Segment s = new Segment(meLeft, oppLeft, null,
								owner.board.cubeValue);
						equityAfterMove = s.cost(equityAfterMove);
						equityAfterHint = s.cost(equityAfterHint);
					}
					// A warning needs more than one hint, since with a single hint there is no
					// alternative move.
					int loss = equityAfterHint - equityAfterMove;
					boolean failed = loss > EQUITY_THRESHOLD;
					if (tutorSession.lastHint.size > 1 && failed) {
						showWarning("Tutor warning", continueWarnCommand,
								rethinkCommand, hintCommand);
						inputState = 4;
						return;
					}
				}
			}
			// The move is handed to the owner after all turn state is cleared.
			inputState = 0;
			BackgammonCanvas.showMessage(null);
			moves.clear();
			if (tutorSession != null && tutorSession.lastHint != null)
				tutorSession.lastHint.clear();
			dice = null;
			turnMoves = 0;
			owner.applyMove(this, currentMove);
			// Against a human, the dice display is cleared and the canvas repainted.
			if (!owner.opponentOf(this).isComputer()) {
				BackgammonCanvas.getInstance().setDice(null);
				BackgammonCanvas.getInstance().repaint();
				return;
			}
		} else if (cmd == resetCommand || cmd == rethinkCommand) {
			resetMove();
			return;
		} else if (cmd == doubleCommand || cmd == continueDoubleCommand) {
			// The warning's `diceAutoCommand` follows the tutor and rolls instead;
			// `continueDoubleCommand` doubles anyway without a second check.
			if (cmd == doubleCommand
					&& tutorHint != null
					&& !tutorHint.doubled
					&& owner.opponentOf(this).isComputer()) {
				showWarning("Tutor recommends you not to double",
						diceAutoCommand, continueDoubleCommand, null);
				return;
			}
			BackgammonCanvas.showMessage(null);
			restoreCommands();
			removeAllCommands();
			owner.offerDouble(this);
			return;
		} else if (cmd == diceAutoCommand) {
			// Re-entering with `diceCommand` gives no new warning, as this path is only offered
			// when the hint advised against doubling.
			BackgammonCanvas.showMessage(null);
			hideCommand(diceAutoCommand);
			hideCommand(continueDoubleCommand);
			restoreCommands();
			commandAction(diceCommand, d);
			return;
		} else if (cmd == doubleAutoCommand) {
			// Likewise no second warning, as this path is only offered when the hint advised
			// doubling.
			BackgammonCanvas.showMessage(null);
			hideCommand(doubleAutoCommand);
			hideCommand(continueRollCommand);
			restoreCommands();
			commandAction(doubleCommand, d);
			return;
		} else if (cmd == diceCommand || cmd == continueRollCommand) {
			// Warns when the hint says to double; otherwise rolling runs on a new thread.
			if (cmd == diceCommand
					&& tutorHint != null
					&& tutorHint.doubled
					&& owner.opponentOf(this).isComputer()) {
				showWarning("Tutor recommends you to double", doubleAutoCommand,
						continueRollCommand, null);
				return;
			}
			// Rolling runs off the UI thread, since rollDice calls the synchronized startTurn and
			// the owner's turn logic.
			new Thread() {
				public final void run() {
					rollDice();
				}
			}.start();
			return;
		} else if (cmd == acceptCommand || cmd == acceptDoubleCommand
				|| cmd == acceptAutoCommand) {
			// Only the plain accept and drop commands warn; the tutor-offered variants act
			// directly.
			if (cmd == acceptCommand
					&& tutorHint != null
					&& !tutorHint.accepted
					&& owner.opponentOf(this).isComputer()) {
				showWarning("Tutor recommends you not to accept",
						acceptDoubleCommand, dropAutoCommand, null);
				return;
			}
			BackgammonCanvas.showMessage(null);
			restoreCommands();
			removeAllCommands();
			owner.acceptDouble(this);
			return;
		} else if (cmd == dropCommand || cmd == dropAutoCommand
				|| cmd == dropDoubleCommand) {
			// `dropDoubleCommand` drops against the tutor's advice and `acceptAutoCommand` follows
			// it.
			if (cmd == dropCommand
					&& tutorHint != null
					&& tutorHint.accepted
					&& owner.opponentOf(this).isComputer()) {
				showWarning("Tutor recommends you to accept", dropDoubleCommand,
						acceptAutoCommand, null);
				return;
			}
			BackgammonCanvas.showMessage(null);
			restoreCommands();
			inputState = 0;
			removeAllCommands();
			owner.rejectDouble(this);
			return;
		} else if (cmd == showMoveCommand) {
			// replayed off the UI thread, from the position before the move, so it is drawn
			new Thread() {
				public final void run() {
					BackgammonCanvas.getInstance().animateMove(owner.undoBoard,
							owner.lastMove, false);
				}
			}.start();
			return;
		} else if (cmd == switchDiceCommand) {
			switchDice();
			return;
		} else if (cmd == resignNormalCommand || cmd == resignGammonCommand
				|| cmd == resignBackgammonCommand) {
			chooseResign(cmd);
			return;
		} else if (cmd == yesCommand) {
			BackgammonCanvas.showMessage(null);
			inputState = 0;
			removeAllCommands();
			// `run` makes the resignation offer on a new thread.
			new Thread(this).start();
			return;
		} else if (cmd == noCommand) {
			BackgammonCanvas.showMessage(null);
			hideCommand(yesCommand);
			hideCommand(noCommand);
			restoreCommands();
			return;
		} else if (cmd == acceptOfferCommand || cmd == rejectOfferCommand) {
			// Wakes the thread waiting in `acceptsResign`.
			removeAllCommands();
			BackgammonCanvas.showMessage(null);
			synchronized (offerLock) {
				offerResult = cmd == acceptOfferCommand;
				offerAnswered = true;
				offerLock.notify();
			}
		} else if (cmd == continueCommand) {
			// Starts the next game from the owner's short setup on a new thread and wakes the
			// owner's runner.
			new Thread() {
				public final void run() {
					BackgammonCanvas.showMessage(null);
					BackgammonGame.this.removeAllCommands();
					BackgammonGame.this.owner
							.setBoard(new Board(BackgammonGame.this.owner.board.shortSetup));
					BackgammonGame.this.owner.wakeRunner();
					BackgammonGame.this.restoreCommands();
				}
			}.start();
			return;
		} else if (cmd == okAckCommand) {
			BackgammonCanvas.showMessage(null);
			removeAllCommands();
			hideCommand(messageCommand);
			// Against the computer the game ends to the menu; online, a rating change can add a
			// final acknowledgement.
			if (vsComputer) {
				Obmevex.returnToMenu();
				return;
			}
			if (OnlineSession.isActive()) {
				if (FibsAgent.showRatingChange())
					showCommand(okFinalCommand);
				return;
			}
		} else if (cmd == okFinalCommand) {
			removeAllCommands();
			BackgammonCanvas.showMessage(null);
			PlayerListScreen.restoreList();
			return;
		} else if (cmd == okResultCommand) {
			BackgammonCanvas.getInstance().setPreview(null);
			BackgammonCanvas.showMessage(previousTitle);
			hideCommand(okResultCommand);
			restoreCommands();
			return;
		} else if (cmd == hintCommand) {
			applyHint();
			return;
		} else if (cmd == exitGameCommand) {
			removeAllCommands();
			Obmevex.returnToMenu();
			return;
		} else if (cmd == saveCommand) {
			positionMode = false;
			showMenuScreen();
			return;
		} else if (cmd == sameDiceCommand) {
			// The two replay choices exclude each other, so both are hidden after either is
			// chosen.
			Obmevex.replayDices = Obmevex.REPLAY_TRUE;
			hideCommand(cmd);
			hideCommand(swapDiceCommand);
			return;
		} else if (cmd == swapDiceCommand) {
			Obmevex.replayDices = Obmevex.REPLAY_SWAP;
			hideCommand(cmd);
			hideCommand(sameDiceCommand);
			return;
		} else if (cmd == separatorCommand) {
			return;
		} else if (cmd == messageCommand) {
			InboxForm.show(this);
			return;
		} else if (cmd == sendMessageCommand) {
			Obmevex.getDisplay().setCurrent(
					new MessageForm(owner.opponentOf(this).name,
							Obmevex.getDisplay().getCurrent()));
		}
	}

	/**
	 * Plays the tutor's top move as a whole; clearing `moves` and `movableCount` means only
	 * confirm or reset remain.
	 */
	private void applyHint() {
		BackgammonCanvas.showMessage(null);
		currentMove = ((Move) tutorSession.lastHint.get(0)).turn;
		// The move is animated from the start position before being applied.
		if (Obmevex.animation != Obmevex.ANIMATION_NONE) {
			game.copyFrom(board);
			BackgammonCanvas.getInstance().setBoard(game);
			BackgammonCanvas.clearSelection();
			BackgammonCanvas.getInstance().animateMove(game, currentMove, true);
			BackgammonCanvas.getInstance().setDiceUsed(4);
		}
		startMove(currentMove);
		inputState = 15;
		moves.clear();
		removeAllCommands();
		showCommand(confirmCommand);
		showCommand(resetCommand);
		movableCount = 0;
	}

	/**
	 * Resign levels 1 to 3 for normal, gammon and backgammon; suspending lets No restore the
	 * earlier commands.
	 */
	private void chooseResign(Command cmd) {
		resignChoice = 1;
		if (cmd == resignGammonCommand) {
			resignChoice = 2;
		} else if (cmd == resignBackgammonCommand) {
			resignChoice = 3;
		}
		BackgammonCanvas.showMessage(Localizer.translate("Are you sure?"));
		suspendCommands();
		showCommand(yesCommand);
		showCommand(noCommand);
	}

	/**
	 * Starts the move again from the start position, with the turn's dice from Game.getSession,
	 * and the moves are generated from board.
	 */
	private void resetMove() {
		// Restores the start of the turn: empty move, board from `board`, and moves regenerated
		// with the turn's dice.
		turnMoves = 0;
		hideCommand(confirmCommand);
		hideCommand(resetCommand);
		currentMove = new Action();
		currentMove.player = rollIndex;
		game.copyFrom(board);
		BackgammonCanvas.getInstance().setBoard(game);
		BackgammonCanvas.getInstance().setDiceUsed(0);
		Dice rolled = Game.getSession();
		board.generateMoves(rollIndex, rolled.dieTwo, rolled.dieOne, moves);
		refreshMovable(true);
		selectTarget(0, true);
		// The order mirrors `startTurn`: if `dieOne` is larger the dice are swapped, and switching
		// is offered only for unequal dice.
		if (rolled.dieOne > rolled.dieTwo) {
			switchDice();
		}
		if (rolled.dieTwo != rolled.dieOne) {
			showCommand(switchDiceCommand);
		}
	}

	/**
	 * Pads to two digits: minute 7 gives "07". The offset corrects `Calendar.MONTH`, which counts
	 * from 0.
	 */
	private static String twoDigits(Calendar calendar, int field, int offset) {
		String s;
		if ((s = Integer.toString(calendar.get(field) + offset)).length() == 1) {
			s = new StringBuffer().append("0").append(s).toString();
		}
		return s;
	}

	/**
	 * Name pattern is month, day, underscore, 12-hour hour and minute, then `.pos` for a position
	 * or `.mat` for a match.
	 */
	private String defaultFileName() {
		Calendar instance = Calendar.getInstance();
		return new StringBuffer().append(twoDigits(instance, Calendar.MONTH, 1))
				.append("").append(twoDigits(instance, Calendar.DAY_OF_MONTH, 0))
				.append("_").append(twoDigits(instance, Calendar.HOUR, 0))
				.append("").append(twoDigits(instance, Calendar.MINUTE, 0))
				.append(positionMode ? ".pos" : ".mat").toString();
	}

	/**
	 * Stores the chosen directory as prefix; `nameEntered` appends the typed name.
	 */
	public final void directoryChosen(String prefix, boolean z) {
		this.saveNamePrefix = prefix;
		new NameEntryForm(Localizer.translate("Save"),
				Localizer.translate("Save"), defaultFileName(), this, z);
	}

	public final void saveCancelled() {
		returnFromSave();
	}

	/**
	 * Replaces all commands with up to three choices; a null choice is skipped.
	 */
	private void showWarning(String text, Command first, Command second,
			Command third) {
		BackgammonCanvas.showMessage(Localizer.translate(text));
		removeAllCommands();
		showCommand(first);
		showCommand(second);
		showCommand(third);
	}

	/**
	 * Info for number keys 1 and 3 (`KEY_NUM1`, `KEY_NUM3`): a move list or a position evaluation,
	 * at 1-ply or, for the repeat, 2-ply.
	 */
	private void showMoveInfo(int keyCode) {
		int ply = 1;
		// -99 repeats the last request at 2-ply
		if (keyCode == -99) {
			keyCode = lastDiceValue;
			ply = 2;
		} else {
			lastDiceValue = keyCode;
			previousTitle = BackgammonCanvas.getMessage();
		}
		engine.setLevel(ply);
		final SearchOptions position = new SearchOptions(owner);
		boolean listMoves = false;
		// Key 3 needs rolled dice, since it lists moves.
		if (keyCode == 51) {
			if (dice == null)
				return;
			listMoves = true;
		}
		// At the turn start: with dice and moves the moves are listed; with dice but no move the
		// position is evaluated for the opponent; without dice it is evaluated for this player.
		if (turnMoves == 0) {
			if (dice != null) {
				if (moves.size == 0) {
					position.player = (short) (position.player == -1 ? 1 : -1);
					listMoves = false;
				} else {
					listMoves = true;
				}
			} else {
				position.player = (short) rollIndex;
			}
		} else if (movableCount == 0) {
			// All steps entered: the evaluation is of the position after the move, for the
			// opponent with no dice.
			position.position.applyMove(currentMove);
			position.die1 = 0;
			position.die2 = 0;
			position.player = (short) (position.player == -1 ? 1 : -1);
		} else {
			listMoves = true;
		}
		// The first request suspends the commands; a 2-ply repeat already runs in the suspended
		// view, so it only starts the timer and hides the 2-ply command.
		if (ply == 1) {
			suspendCommands();
			showCommand(twoPlyCommand);
		} else {
			BackgammonCanvas.setTimer((byte) 50);
			hideCommand(twoPlyCommand);
		}
		showCommand(okCommand);
		// Both searches run on a new thread and stop the timer when their text is shown.
		if (listMoves) {
			new Thread() {
				public final void run() {
					SearchOptions current = new SearchOptions(owner);
					ObjectList hints = engine.bestMoves(current);
					StringBuffer buffer = new StringBuffer();
					if (hints.size == 0) {
						buffer.append(Localizer.translate("No move."));
					} else {
						for (int i = 0; i < hints.size; i++) {
							buffer.append(((Move) hints.get(i)).describe());
							buffer.append('\n');
						}
					}
					BackgammonCanvas.showMessageText(buffer.toString(), true);
					BackgammonCanvas.setTimer((byte) -1);
				}
			}.start();
			return;
		}
		new Thread() {
			public final void run() {
				BackgammonCanvas.showMessageText(
						engine.evaluate(position, dice == null).format(
								position.player == rollIndex
										? Obmevex.getTheme().firstSideName
										: Obmevex.getTheme().secondSideName,
								true), true);
				BackgammonCanvas.setTimer((byte) -1);
			}
		}.start();
	}

	/**
	 * Keys are MIDP game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) or key codes such as
	 * `KEY_NUM7` 55, `KEY_NUM9` 57, `KEY_STAR` 42 and `KEY_POUND` 35.
	 */
	public final void handleKey(int key, Canvas canvas) {
		System.out.println(new StringBuffer().append("keyPressed: ")
				.append(inputState).toString());
		// 255: an info view with its own commands is shown
		if (inputState == 255) {
			// While suspended only FIRE acts, closing whichever info view is showing.
			if (key == 8 && activeCommands.contains(okResultCommand)) {
				commandAction(okResultCommand, canvas);
				return;
			}
			if (key == 8 && activeCommands.contains(okCommand)) {
				commandAction(okCommand, canvas);
			}
			return;
		}
		// A vertical layout rotates the directions: UP becomes LEFT, LEFT DOWN, RIGHT UP and DOWN
		// RIGHT. Flips then mirror the result.
		if (Obmevex.vertical) {
			switch (key) {
				case 1 :
					key = 2;
					break;
				case 2 :
					key = 6;
					break;
				case 5 :
					key = 1;
					break;
				case 6 :
					key = 5;
					break;
				default :
					break;
			}
		}
		if ((Obmevex.flip & Obmevex.FLIP_LEFT) != 0) {
			if (key == 2) {
				key = 5;
			} else if (key == 5) {
				key = 2;
			}
		}
		if ((Obmevex.flip & Obmevex.FLIP_UP) != 0) {
			if (key == 1) {
				key = 6;
			} else if (key == 6) {
				key = 1;
			}
		}
		// LEFT and RIGHT step through a half, UP and DOWN jump between halves.
		if (inputState == 15) {
			if (key == 2) {
				selectTarget(1, true);
			} else if (key == 5) {
				selectTarget(2, true);
			} else if (key == 1) {
				selectTarget(3, true);
			} else if (key == 6) {
				selectTarget(4, true);
			}
		}
		// FIRE confirms a step, or answers a warning or prompt.
		if (key == 8 && (inputState & 4) != 0) {
			confirmMove();
		}
		// Info keys need both low bits, so they work during play but not while a warning or the
		// post-game prompt is up.
		if ((inputState & 3) == 3) {
			// Key 9 previews pending dice against the computer.
			if (key == 57 && owner.opponentOf(this).isComputer()) {
				previousTitle = BackgammonCanvas.getMessage();
				Vector vector = Dice.fillPending();
				suspendCommands();
				showCommand(okResultCommand);
				BackgammonCanvas.getInstance().setPreview(vector);
			} else if (key == 55) {
				// Key 7 shows pip counts, the first side from `positionY` and the second from
				// `positionX`.
				previousTitle = BackgammonCanvas.getMessage();
				suspendCommands();
				showCommand(okCommand);
				Point pips = owner.board.getPipCounts();
				StringBuffer buffer = new StringBuffer();
				buffer.append(Localizer.translate(Obmevex.getTheme().firstSideName))
						.append(": ").append(pips.positionY).append("  ")
						.append(Localizer.translate(Obmevex.getTheme().secondSideName))
						.append(": ").append(pips.positionX);
				BackgammonCanvas.showMessage(buffer.toString());
			} else if (key != 49 && key != 51
					|| !owner.opponentOf(this).isComputer()) {
				// Keys 1 and 3 against the computer go to the else branch; any other key falls
				// here, where only `#` with diagnostics acts.
				if (key == 35 && Obmevex.diagnostics) {
					DirectoryList list = new DirectoryList(this, false, true);
					Obmevex.getDisplay().setCurrent(list);
				}
			} else {
				showMoveInfo(key);
			}
		}
		// Key `*` shows the equity graph against the computer, also after a scored game, since
		// state 5 has bit 1.
		if ((inputState & 1) != 0 && key == 42
				&& owner.opponentOf(this).isComputer()) {
			showEquityGraph();
		}
		// A key code of -11 leaves the game for the menu.
		if (key == -11) {
			BackgammonCanvas.showMessage(null);
			removeAllCommands();
			Obmevex.returnToMenu();
		}
	}

	/**
	 * Any queued message switches the message command from send to read.
	 */
	public final void onChat(String from, String text) {
		InboxForm.enqueue(new NameValuePair(from, text));
		if (InboxForm.pendingCount() > 0) {
			showCommand(messageCommand);
			hideCommand(sendMessageCommand);
		}
	}

	/**
	 * A game against the AI offers dice replay choices. z chooses a
	 * final acknowledgement over continuing the match.
	 */
	public final void onGameScored(boolean z) {
		if (z)
			showCommand(saveCommand);
		// State 5 sets bits 4 and 1, so FIRE answers continue or acknowledge and `*` still shows
		// the graph.
		vsComputer = owner.opponentOf(this).isComputer();
		if (owner.opponentOf(this).isComputer()) {
			showCommand(sameDiceCommand);
			showCommand(swapDiceCommand);
			inputState = 5;
			BackgammonCanvas.getInstance().setCommandListener(this);
			if (!z) {
				showCommand(continueCommand);
				return;
			}
			showCommand(okAckCommand);
			return;
		}
		if (!z) {
			showCommand(continueCommand);
			return;
		}
		showCommand(okAckCommand);
	}

	/**
	 * Plots the win chance after each move of the current game. values has count+1 entries, starting
	 * at one half, so 3 moves give 4 values.
	 */
	private void showEquityGraph() {
		// Uses the newest game record and replays its moves from its stored board.
		Position turn = owner.gameLog.get(owner.gameLog.getMaxSize() - 1);
		int count = turn.moveCount();
		if (count == 0) {
			return;
		}
		previousTitle = BackgammonCanvas.getMessage();
		Board position = new Board().copyFrom(turn.board);
		SearchOptions info = new SearchOptions(position);
		// All values are for `rollIndex`, as the player is set once and not changed between moves.
		info.player = (short) rollIndex;
		// first value is the even starting point
		int[] values = new int[count + 1];
		values[0] = FixedMath.ONE >> 1;
		for (int i = 0; i < count; i++) {
			position.applyMove((Action) turn.moves.elementAt(i));
			values[i + 1] = engine.evaluate(info, false).winFor(true);
		}
		BackgammonCanvas.getInstance().graphData = values;
		suspendCommands();
		showCommand(okCommand);
		BackgammonCanvas.getInstance().repaint();
	}

	/**
	 * Commands leave the canvas but stay in `activeCommands`, so `restoreCommands` can re-add
	 * them; anything shown meanwhile is also re-added unless hidden first.
	 */
	private void suspendCommands() {
		for (int i = 0; i < activeCommands.size(); i++) {
			BackgammonCanvas.getInstance().removeCommand(
					(Command) activeCommands.elementAt(i));
		}
		// 255 makes `handleKey` accept only FIRE to close the view.
		savedInputState = inputState;
		inputState = 255;
	}

	/**
	 * Does nothing unless commands were suspended; resetting to -2 makes a second call harmless.
	 */
	public final void restoreCommands() {
		if (savedInputState != -2) {
			for (int i = 0; i < activeCommands.size(); i++) {
				BackgammonCanvas.getInstance().addCommand(
						(Command) activeCommands.elementAt(i));
			}
			inputState = savedInputState;
			savedInputState = -2;
		}
	}

	/**
	 * Runs the resign offer on its own thread; on rejection the turn restarts before the roll.
	 */
	public final void run() {
		if (!owner.offerResign(this, resignChoice)) {
			BackgammonCanvas.showMessage(Localizer.translate("Resign rejected"));
			BackgammonCanvas.startMessageTimer(null);
			startTurn(true, false);
		}
	}

	public final boolean movesOwnCheckers() {
		return true;
	}

	/**
	 * Saves on a new thread under the prefix from `directoryChosen` plus the entered name.
	 */
	public final void nameEntered(String name, boolean z) {
		new Thread(new FileSaver(new StringBuffer().append(saveNamePrefix)
				.append(name).toString(), this, z)).start();
	}

	public final void onClosed() {
		returnFromSave();
	}

	/**
	 * After a position save the board and the snapshot commands return; after a match save the
	 * menu is shown.
	 */
	private void returnFromSave() {
		if (positionMode) {
			Obmevex.getDisplay().setCurrent(BackgammonCanvas.getInstance());
			restoreSavedCommands();
			return;
		}
		Obmevex.returnToMenu();
	}

	/**
	 * Shows read when messages are waiting, send otherwise.
	 */
	public final void setPendingCount(int count) {
		if (count > 0) {
			showCommand(messageCommand);
			hideCommand(sendMessageCommand);
			return;
		}
		hideCommand(messageCommand);
		showCommand(sendMessageCommand);
	}

	/**
	 * Ends any suspended view, rolls for this player and starts move entry; callers in
	 * `commandAction` run it on a new thread.
	 */
	public final void rollDice() {
		BackgammonCanvas.getInstance().setDice(null);
		BackgammonCanvas.showMessage(null);
		// Restore before remove so a suspended view's `inputState` is restored and every command
		// cleared.
		restoreCommands();
		removeAllCommands();
		owner.roll(rollIndex);
		startTurn(false, true);
	}

	/**
	 * Plays the turn for the player. It rolls if a roll is pending, then confirms. If confirm is
	 * not available yet, it sets a flag that startTurn checks.
	 */
	public final synchronized void forceDanceMove() {
		// After a pending roll, `rollDice` has run `startTurn`, which shows confirm when no move
		// is possible, so the check below sees it.
		if (activeCommands.contains(diceCommand)) {
			Log.log(1, "Forcing comThrow");
			rollDice();
		}
		if (activeCommands.contains(confirmCommand)) {
			Log.log(1, "Forcing comConfirm");
			commandAction(confirmCommand, BackgammonCanvas.getInstance());
		} else {
			forceMoveActive = true;
		}
		BackgammonCanvas.showMessage(Localizer
				.translate("Forced move due to dancing"));
		BackgammonCanvas.startMessageTimer(null);
	}

	/**
	 * Copies the list, so later changes to `activeCommands` leave the snapshot unchanged.
	 */
	private void saveCommands() {
		savedCommands = new Command[activeCommands.size()];
		activeCommands.copyInto(savedCommands);
	}

	/**
	 * Re-adds the snapshot once and clears it, keeping `inputState` as it is.
	 */
	public final void restoreSavedCommands() {
		if (savedCommands != null) {
			addCommands(savedCommands, -1);
			savedCommands = null;
		}
	}
}
