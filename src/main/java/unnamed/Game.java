/*
 * Runs one backgammon game or match between two PlayerBase objects, moving a numbered state
 * through start, roll, move, double and finish. Players call applyMove, offerDouble, acceptDouble,
 * rejectDouble and offerResign from their own threads; these update the live board and the move
 * record, set the next state and call wakeRunner. wakeRunner queues a step that the worker thread
 * runs through processTurn, which starts a game, passes the turn or scores the game. board is the
 * live position, boardSnapshot is the position at the start of the current turn, and undoBoard is
 * the position at the start of the previous turn. Each roll saves the game to a record store, and
 * loadResume reads it back into a SearchOptions that doStart resumes from.
 */
package unnamed;

import obmevex.Obmevex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The instance is its own worker body: the constructor starts a Thread on it, and run only waits
 * for steps queued by wakeRunner.
 */
public final class Game implements Runnable, Settings
{
    /**
     * Shared by all instances in the evaluation build. A game that gets a move limit sets it, and
     * the next doStart then drops the limit and clears it, so two limited games never follow each
     * other.
     */
    private static boolean paused;
    /**
     * Dice of the latest roll, replaced by Dice.nextRoll each time roll or doStart rolls.
     */
    public static Dice session;
    /**
     * A copy of session, kept in step through copyFrom; getDie1, getDie2 and applyMove read the
     * dice from here.
     */
    public static Dice sharedSession;
    /**
     * Read only in doStart, to decide whether the evaluation build limits the game.
     */
    private static Random random;
    /**
     * When non-null, loadResume resumes from this object and drops the options it read from the
     * record store.
     */
    public static SearchOptions savedGame;
    /**
     * Live position that applyMove changes step by step; resetTurn rolls it back from
     * boardSnapshot.
     */
    public Board board;
    private PlayerBase player1;
    private PlayerBase player2;
    private PlayerBase currentPlayer;
    /**
     * Phase read by processTurn: 0 start, 1 dice rolled, 2 move done or the side to move has not
     * rolled, 3 double offered, 4 game over, 5 halted, 6 set by abort.
     */
    private int state;
    private Thread thread;
    /**
     * Number of queued processTurn steps; changed only while holding this object's monitor, in
     * wakeRunner and run.
     */
    private int pendingRuns;
    /**
     * Position at the start of the current turn; getBoard returns it and opponents judge resigns
     * against it.
     */
    private Board boardSnapshot;
    /**
     * Position at the start of the previous turn, filled by switchTurn from the old boardSnapshot.
     */
    public Board undoBoard;
    /**
     * Set when a double is rejected, so finishGame counts a single game instead of asking the
     * board for the win type.
     */
    private boolean resigned;
    private AgentSettings settings;
    private int gamesPlayed;
    /**
     * Points of player2 (rollIndex 1); score1 below holds player1 (rollIndex -1).
     */
    public int score2;
    public int score1;
    private boolean visible;
    /**
     * True from switchTurn until the next roll; getDie1 and getDie2 then return -1.
     */
    private boolean noDice;
    public MatchHistory gameLog;
    /**
     * Entry in gameLog that receives this game's moves; startNewGameRecord picks or creates it.
     */
    private Position currentRecord;
    public int matchLength;
    private String name1;
    private String name2;
    /**
     * True during the Crawford game, when the may-double checks in doStart and switchTurn give
     * false; postCrawford marks the games after it.
     */
    public boolean crawford;
    private boolean postCrawford;
    public Action lastMove;
    public Board rules;
    private boolean stopped;
    /**
     * Compared with currentRecord.getMiddle() in processTurn; a game past it ends through
     * endEvaluationGame.
     */
    private int seedLimit;
    /**
     * When non-null, doStart resumes from its position and dice instead of an opening roll;
     * finishGame clears it.
     */
    private SearchOptions resumeGame;
    private boolean trialExpired;
    /**
     * When true, doStart leaves the record's board alone on resume.
     */
    private boolean restoredFlag;
    /**
     * Volatile because shutdown sets it on one thread and run reads it on the worker thread.
     */
    private volatile boolean exitRequested;
    /**
     * Set by offerResign when a resign is accepted; finishGame takes the win type and winner from
     * it and then clears it.
     */
    private ResignResult resignResult;
    
    public Game(final AgentSettings nSettings) {
        this.state = 0;
        this.pendingRuns = 0;
        this.undoBoard = new Board();
        this.visible = false;
        this.noDice = false;
        this.trialExpired = false;
        this.exitRequested = false;
        // settings must be assigned before setBoard, which reads settings.egyptian.
        this.settings = nSettings;
        Game.sharedSession = new Dice();
        nSettings.addListener(this);
        this.crawford = nSettings.crawford;
        // Player1 is side -1 and player2 is side 1, the same indices setPlayers gives as
        // rollIndex.
        this.score1 = nSettings.getStartScore(-1);
        this.score2 = nSettings.getStartScore(1);
        this.visible = nSettings.visible;
        Game.session = new Dice();
        this.setBoard(new Board(nSettings.nackgammon));
        (this.boardSnapshot = new Board(nSettings.nackgammon)).strictMode = nSettings.egyptian;
        BackgammonCanvas.getInstance().setBoard(this.board);
        (this.thread = new Thread(this)).start();
        BackgammonCanvas.getInstance().setCounts(this.score1, this.score2, this.matchLength);
        // Called after the scores are set because it derives postCrawford from them.
        this.setMatchLength(nSettings.matchLength);
        this.gameLog = new MatchHistory();
        new Date().toString();
    }
    
    /**
     * Reads record 1 of the BgResume store into a SearchOptions and passes it to setResumeGame
     * with restoredFlag true, and it also overwrites score1, score2, matchLength, crawford and
     * postCrawford. Any exception, such as a missing store or record or a short record, gives
     * false without calling setResumeGame, and fields already assigned keep their new values.
     */
    public final boolean loadResume() {
        try {
            SearchOptions searchOptions = new SearchOptions();
            final RecordStore open = RecordStore.openRecordStore("BgResume", true);
            final DataInputStream dataInputStream;
            try {
                // The record bytes are copied into memory first, so the store can be closed before
                // parsing starts.
                dataInputStream = new DataInputStream(new ByteArrayInputStream(open.getRecord(1)));
            }
            finally {
                open.closeRecordStore();
            }
            final Board position = this.rules = new Board();
            // Default for records without a version, which keeps the seed block at the end from
            // being read.
            int i = 100;
            final int int1 = dataInputStream.readInt();
            // a negative first value marks a record that carries a format version
            if (int1 < 0) {
                i = dataInputStream.readInt();
                position.cubeValue = dataInputStream.readInt();
            }
            else {
                // In the old layout the first int is the cube value itself, not a marker.
                position.cubeValue = int1;
            }
            // Reads must follow saveGame's write order exactly. The shorts after the points go to
            // die1, die2, score2, score1, matchLength, cubeValue, cubeOwner and player.
            position.turn = dataInputStream.readInt();
            position.shortSetup = dataInputStream.readBoolean();
            position.strictMode = dataInputStream.readBoolean();
            final int[] arrayLines = new int[dataInputStream.readInt()];
            for (int j = 0; j < arrayLines.length; ++j) {
                arrayLines[j] = dataInputStream.readInt();
            }
            position.points = arrayLines;
            searchOptions.position = position;
            searchOptions.die1 = dataInputStream.readShort();
            searchOptions.die2 = dataInputStream.readShort();
            this.score2 = dataInputStream.readShort();
            this.score1 = dataInputStream.readShort();
            this.matchLength = dataInputStream.readShort();
            searchOptions.cubeValue = dataInputStream.readShort();
            searchOptions.cubeOwner = dataInputStream.readShort();
            searchOptions.player = dataInputStream.readShort();
            searchOptions.crawford = dataInputStream.readBoolean();
            searchOptions.jacoby = dataInputStream.readBoolean();
            searchOptions.flagC = dataInputStream.readBoolean();
            searchOptions.enabled = dataInputStream.readBoolean();
            this.crawford = dataInputStream.readBoolean();
            this.postCrawford = dataInputStream.readBoolean();
            // Only versions above 100 carry the seed and roll count; saveGame writes 120. A
            // failure inside is swallowed so the rest of the resume still counts.
            if (i > 100) {
                try {
                    final long long1 = dataInputStream.readLong();
                    final int int3 = dataInputStream.readInt();
                    // A roll count outside 1 to 999 is ignored and the seed is not applied.
                    if (int3 > 0 && int3 < 1000) {
                        Dice.seedRandom(long1, int3);
                    }
                }
                catch (Exception ex2) {}
            }
            if (Game.savedGame != null) {
                // The whole searchOptions is replaced, so the position read above is dropped along
                // with it.
                searchOptions = Game.savedGame;
                this.score2 = searchOptions.score2;
                this.score1 = searchOptions.score1;
                this.matchLength = searchOptions.matchLength;
                this.crawford = searchOptions.crawford;
                // Post-Crawford means match play, not the Crawford game, and one side one point
                // short. Example: matchLength 5, score1 4 and crawford false give true.
                this.postCrawford = (this.matchLength > 0 && !this.crawford && (this.score2 == this.matchLength - 1 || this.score1 == this.matchLength - 1));
            }
            // Clears postCrawford whenever these conditions rule it out, whether it came from the
            // record or from savedGame. Example: matchLength 0 gives false.
            if (this.crawford || this.matchLength <= 0 || this.score2 != this.matchLength - 1 && this.score1 != this.matchLength - 1) {
                this.postCrawford = false;
            }
            this.setResumeGame(searchOptions, true);
            dataInputStream.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Does nothing when either player is a FibsAgent; a failure to delete is only logged.
     */
    public final void deleteSavedGame() {
        try {
            if (!(this.player1 instanceof FibsAgent)) {
                if (!(this.player2 instanceof FibsAgent)) {
                    RecordStore.deleteRecordStore("BgResume");
                }
            }
        }
        catch (Exception ex) {
            Log.log(3, "Error erasing ongoing game.");
        }
    }
    
    /**
     * Writes the game as seen by SearchOptions(this) into record 1 of BgResume. With a FibsAgent
     * on either side nothing is written and true is returned; any stream or record store failure
     * gives false.
     */
    public final boolean saveGame() {
        if (!(this.player2 instanceof FibsAgent)) {
            if (!(this.player1 instanceof FibsAgent)) {
                final SearchOptions options = new SearchOptions(this);
                try {
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    // The -1 marker and version 120 tell loadResume to read a version number
                    // and the trailing seed and roll count.
                    dataOutputStream.writeInt(-1);
                    dataOutputStream.writeInt(120);
                    dataOutputStream.writeInt(options.position.cubeValue);
                    dataOutputStream.writeInt(options.position.turn);
                    dataOutputStream.writeBoolean(options.position.shortSetup);
                    dataOutputStream.writeBoolean(options.position.strictMode);
                    dataOutputStream.writeInt(options.position.points.length);
                    for (int i = 0; i < options.position.points.length; ++i) {
                        dataOutputStream.writeInt(options.position.points[i]);
                    }
                    dataOutputStream.writeShort(options.die1);
                    dataOutputStream.writeShort(options.die2);
                    dataOutputStream.writeShort(options.score2);
                    dataOutputStream.writeShort(options.score1);
                    dataOutputStream.writeShort(options.matchLength);
                    dataOutputStream.writeShort(options.cubeValue);
                    dataOutputStream.writeShort(options.cubeOwner);
                    dataOutputStream.writeShort(options.player);
                    dataOutputStream.writeBoolean(options.crawford);
                    dataOutputStream.writeBoolean(options.jacoby);
                    dataOutputStream.writeBoolean(options.flagC);
                    dataOutputStream.writeBoolean(options.enabled);
                    // The game's own Crawford flags follow the options' flags, matching the two
                    // reads in loadResume.
                    dataOutputStream.writeBoolean(this.crawford);
                    dataOutputStream.writeBoolean(this.postCrawford);
                    // loadResume reads these two values back and passes them to Dice.seedRandom.
                    dataOutputStream.writeLong(Obmevex.seed);
                    dataOutputStream.writeInt(Dice.rollCount);
                    final RecordStore open = RecordStore.openRecordStore("BgResume", true);
                    // The first record added to a new store gets id 1, which is the id that
                    // loadResume reads.
                    if (open.getNumRecords() > 0) {
                        open.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                    }
                    else {
                        open.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                    }
                    byteArrayOutputStream.close();
                    open.closeRecordStore();
                    return true;
                }
                catch (Exception ex) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Recomputes postCrawford for the new length. Example: matchLength 7, score2 6 and crawford
     * false give true. The canvas counts change only when visible.
     */
    public final void setMatchLength(final int matchLength) {
        this.matchLength = matchLength;
        this.postCrawford = (this.matchLength > 0 && (this.score1 == this.matchLength - 1 || this.score2 == this.matchLength - 1) && !this.crawford);
        if (this.visible) {
            BackgammonCanvas.getInstance().setCounts(this.score1, this.score2, this.matchLength);
        }
        if (this.gameLog != null) {
            for (int i = 0; i < this.gameLog.getMaxSize(); ++i) {
                this.gameLog.get(i);
            }
        }
    }
    
    public final int getMatchLength() {
        return this.matchLength;
    }
    
    /**
     * Reuses the last record in gameLog unless that game is over, which is when its final move is
     * a win or a reject. A new record is made when the log is empty or the last game ended; a last
     * record with no moves is reused. The new record keeps the names in name and description and
     * the starting scores in doubleCube and cubeOwner, which the getName and getStartScore methods
     * read back.
     */
    private void startNewGameRecord() {
        Position currentRecord = null;
        boolean b = true;
        if (this.gameLog.getMaxSize() > 0) {
            currentRecord = this.gameLog.get(this.gameLog.getMaxSize() - 1);
            if (currentRecord.moves.size() == 0) {
                b = false;
            }
            else {
                final Action action = (Action)currentRecord.moves.lastElement();
                if (!action.isWin() && !action.isReject()) {
                    b = false;
                }
            }
        }
        if (b) {
            this.currentRecord = new Position();
            this.gameLog.add(this.currentRecord);
            if (this.settings.nackgammon) {
                this.currentRecord.setNackgammon();
            }
            this.currentRecord.name = this.name1;
            this.currentRecord.description = this.name2;
            this.currentRecord.doubleCube = this.score1;
            this.currentRecord.cubeOwner = this.score2;
        }
        else {
            this.currentRecord = currentRecord;
        }
    }
    
    public final boolean isCrawford() {
        return this.crawford;
    }
    
    private static void logState(final int n, final String str) {
        Log.log(3, "Function " + str + " was called in state:" + n);
    }
    
    /**
     * Any argument whose asBase() is not player1 yields player1.
     */
    public final PlayerBase opponentOf(final PlayerBase playerBase) {
        if (playerBase.asBase() == this.player1) {
            return this.player2.asBase();
        }
        return this.player1.asBase();
    }
    
    public final void sendMessage(final PlayerBase playerBase, final String s, final String s2) {
        this.opponentOf(playerBase).onChat(s, s2);
    }
    
    /**
     * Accepted only in state 1 or 2; in other states the call is logged and the board stays as it
     * is. A null move means no legal move and is logged with ofCantMove and the dice from session.
     * Otherwise the move is stamped with the side and the dice from sharedSession, and a copy is
     * recorded.
     */
    public final void applyMove(final PlayerBase playerBase, final Action move) {
        if (this.stopped) {
            return;
        }
        this.lastMove = move;
        if (this.state != 1 && this.state != 2) {
            logState(this.state, "moveChoosen");
        }
        else {
            if (move == null) {
                this.addMove(Action.ofCantMove(playerBase.rollIndex, Game.session.dieTwo, Game.session.dieOne), true);
            }
            else {
                move.player = playerBase.rollIndex;
                move.state = Game.sharedSession.dieTwo;
                move.kind = Game.sharedSession.dieOne;
                this.addMove(move.copy(), true);
            }
            // Board direction: -1 for player1 and 1 for player2; it is passed to board.applyMove
            // and hasWon.
            final int n = (playerBase.asBase() == this.player1) ? -1 : 1;
            if (move != null) {
                this.checkIntegrity();
                // The board is changed here only when the player reports movesOwnCheckers() false.
                if (!playerBase.movesOwnCheckers()) {
                    // Up to four steps, for doubles; the first fromPoints entry of -1 ends the
                    // list.
                    for (int n3 = 0; n3 < 4 && move.fromPoints[n3] != -1; ++n3) {
                        this.board.applyMove(n, move.fromPoints[n3], move.toPoints[n3]);
                    }
                }
                this.checkIntegrity();
            }
            System.gc();
            // Animates from boardSnapshot, the start-of-turn position. It is skipped for
            // BackgammonGame players, with animation off, or when the move moves no checker.
            if (move != null && !(playerBase instanceof BackgammonGame) && (Obmevex.animation != Obmevex.ANIMATION_NONE) && !move.movesNoChecker()) {
                BackgammonCanvas.getInstance().animateMove(this.boardSnapshot, move, false);
            }
            // A BackgammonGame mover gets its dice cleared; for others all four dice are shown as
            // used.
            if (playerBase instanceof BackgammonGame) {
                BackgammonCanvas.getInstance().setDice(null);
            }
            else {
                BackgammonCanvas.getInstance().setDiceUsed(4);
            }
            BackgammonCanvas.getInstance().redraw();
            // A win goes to state 4 through endGame; otherwise state 2 queues switchTurn on the
            // worker thread.
            if (this.board.hasWon(n)) {
                this.endGame(true, n);
            }
            else {
                this.state = 2;
                synchronized (this) {
                    this.wakeRunner();
                }
            }
        }
    }
    
    /**
     * Sets state 4 so that the runner scores the game in finishGame. It logs a win for direction n
     * only when b is true. offerResign passes false because it has already logged the win.
     */
    private void endGame(final boolean b, final int n) {
        // Both players hear about the end before the state changes and the runner is woken.
        this.player1.onGameEnd();
        this.player2.onGameEnd();
        this.state = 4;
        if (b) {
            this.addMove(Action.ofWin(n), false);
        }
        synchronized (this) {
            this.wakeRunner();
        }
    }
    
    /**
     * Allowed only in state 2, the window after switchTurn in which the side to move has not
     * rolled. It moves to state 3 and leaves the answer to the opponent's acceptDouble or
     * rejectDouble.
     */
    public final void offerDouble(final PlayerBase playerBase) {
        if (this.stopped) {
            return;
        }
        if (this.state == 2) {
            this.board.offerDouble(playerBase.rollIndex);
            this.addMove(Action.ofDouble(playerBase.rollIndex), true);
            this.state = 3;
            this.opponentOf(playerBase).onDoubleOffered();
        }
        else {
            logState(this.state, "doubles");
        }
    }
    
    /**
     * Valid only in state 3. undoDouble reverts the cube offer, the doubler is logged as winner,
     * and resigned makes finishGame score winType 1 times the remaining cube value. The doubler is
     * currentPlayer, which is the side finishGame credits.
     */
    public final void rejectDouble(final PlayerBase playerBase) {
        if (this.stopped) {
            return;
        }
        if (this.state == 3) {
            this.board.undoDouble();
            this.addMove(Action.ofReject(playerBase.rollIndex), true);
            this.player2.onDoubleRejected(playerBase);
            this.player1.onDoubleRejected(playerBase);
            // The win entry passes false so lastMove keeps the reject.
            this.addMove(Action.ofWin(this.opponentOf(playerBase).rollIndex), false);
            this.state = 4;
            this.resigned = true;
            synchronized (this) {
                this.wakeRunner();
            }
        }
        else {
            logState(this.state, "resign");
        }
    }
    
    public final void acceptDouble(final PlayerBase playerBase) {
        if (this.stopped) {
            return;
        }
        if (this.state == 3) {
            // The snapshot is refreshed so the start-of-turn position carries the new cube.
            this.boardSnapshot.copyFrom(this.board);
            this.addMove(Action.ofAccept(playerBase.rollIndex), true);
            final PlayerBase opponent = this.opponentOf(playerBase);
            this.state = 1;
            // The doubler rolls and gets startTurn(false, true): no further double, and dice
            // already set.
            this.roll(opponent.rollIndex);
            opponent.startTurn(false, true);
        }
        else {
            logState(this.state, "accept");
        }
    }
    
    /**
     * Rolls the dice for the given side, opens the move phase (state 1) and saves the game after
     * every roll. Clearing noDice lets getDie1 and getDie2 report the dice.
     */
    public final void roll(final int side) {
        if (this.stopped) {
            return;
        }
        Game.session = Dice.nextRoll(false);
        Game.session.player = side;
        // Copied before noDice is cleared, so getDie1 and getDie2 never return the dice of the
        // previous roll.
        Game.sharedSession.copyFrom(Game.session);
        this.noDice = false;
        this.state = 1;
        if (this.visible) {
            BackgammonCanvas.getInstance().setDice(Game.session);
        }
        this.saveGame();
    }
    
    /**
     * Worker loop. Each wakeRunner call queues one processTurn step, and steps run one at a time
     * while holding this object's monitor. Exceptions are logged and the loop goes on. It ends
     * once shutdown has set exitRequested and no step is queued, whether it was waiting or running a
     * step; steps queued after a wait that shutdown ended are dropped.
     */
    public final void run() {
        loop:
        while (true) {
            synchronized (this) {
                try {
                    do {
                        if (this.pendingRuns != 0) {
                            --this.pendingRuns;
                            this.processTurn();
                            // Leaving the synchronized block between steps releases the monitor,
                            // so other threads can enter wakeRunner.
                            continue loop;
                        }
                        // Reached only with no queued steps. A wake without exitRequested (from
                        // wakeRunner) goes round again and picks up the new step; a shutdown
                        // during a step ends the loop here without waiting.
                        if (!this.exitRequested) {
                            this.wait();
                        }
                    } while (!this.exitRequested);
                }
                catch (InterruptedException ex) {
                    Log.logException(3, "gc:" + this.pendingRuns, ex);
                    // pendingRuns was already decremented, so the step that failed is not retried.
                    continue;
                }
                catch (ArithmeticException ex2) {
                    Log.logException(3, "gc:" + this.pendingRuns, ex2);
                    ex2.printStackTrace();
                    continue;
                }
                catch (Exception ex3) {
                    Log.logException(3, "gc:" + this.pendingRuns, ex3);
                    ex3.printStackTrace();
                    continue;
                }
            }
            return;
        }
    }
    
    /**
     * b is true for a restart of the same game, which keeps the current record instead of picking
     * or creating one.
     */
    private void doStart(final boolean b) {
        this.player1.onGameStart();
        this.player2.onGameStart();
        if (!b) {
            this.startNewGameRecord();
        }
        this.resigned = false;
        final boolean b2 = this.resumeGame == null;
        // 1959 stands for a game without a move limit
        this.seedLimit = 1959;
        if (!Obmevex.fullVersion) {
            // About half the evaluation games get a limit of 9 to 14. Example: nextInt giving -13
            // makes -13 % 6 = -1, abs 1, so 8 + 1 + 1 = 10.
            if (Game.random.nextInt() >= 0) {
                this.seedLimit = 8 + Math.abs(Game.random.nextInt() % 6) + 1;
            }
            if (Game.paused) {
                this.seedLimit = 1959;
                Game.paused = false;
            }
            if (this.seedLimit != 1959) {
                Game.paused = true;
            }
        }
        if (b && !b2) {
            Log.log(3, "doStart called with restart && not normalStart!");
        }
        boolean b3 = false;
        boolean b4;
        // Fresh game: the opening roll picks player1 when dieTwo is greater than dieOne, else
        // player2. Example: dieTwo 5 and dieOne 3 pick player1; equal dice pick player2 here.
        if (b2) {
            Dice.resetSeed();
            Game.session = Dice.nextRoll(true);
            this.currentPlayer = ((Game.session.dieTwo > Game.session.dieOne) ? this.player1 : this.player2);
            b4 = true;
            this.state = 1;
        }
        else {
            this.setBoard(this.resumeGame.position);
            if (!this.restoredFlag) {
                this.currentRecord.board = this.resumeGame.position.copy();
            }
            this.board.shortSetup = this.settings.nackgammon;
            // Resume with valid dice from 1 to 6 means the side to move had already rolled, so it
            // continues in state 1 with those dice.
            if (this.resumeGame.die2 >= 1 && this.resumeGame.die2 <= 6 && this.resumeGame.die1 >= 1 && this.resumeGame.die1 <= 6) {
                Game.session.dieTwo = this.resumeGame.die2;
                Game.session.dieOne = this.resumeGame.die1;
                b4 = true;
                this.currentPlayer = ((this.resumeGame.player == -1) ? this.player1 : this.player2);
                this.state = 1;
            }
            else if (this.board.isStartingPosition()) {
                Dice.resetSeed();
                Game.session = Dice.nextRoll(true);
                this.currentPlayer = ((Game.session.dieTwo > Game.session.dieOne) ? this.player1 : this.player2);
                b4 = true;
                this.state = 1;
            }
            else {
                // Otherwise the side to move has not rolled yet. It may double when the cube is at
                // 1 or board.turn matches session.player, unless crawford is set.
                b3 = ((this.board.cubeValue == 1 || this.board.turn == Game.session.player) && !this.resumeGame.crawford);
                b4 = false;
                this.currentPlayer = ((this.resumeGame.player == -1) ? this.player1 : this.player2);
                // After abort set state 6, the side to move offers a double at once; state 2 is
                // set first because offerDouble accepts only that state, and the startTurn below
                // is skipped.
                if (this.state == 6) {
                    this.state = 2;
                    this.offerDouble(this.currentPlayer);
                    return;
                }
                this.state = 2;
            }
        }
        // The copy is taken before session.player is set to the side chosen above.
        Game.sharedSession.copyFrom(Game.session);
        Game.session.player = this.currentPlayer.rollIndex;
        // Dice are shown only when they are already set for this turn.
        if (this.visible && b4) {
            final BackgammonCanvas instance = BackgammonCanvas.getInstance();
            instance.setHighlight(this.currentPlayer.rollIndex);
            instance.setDice(Game.session);
        }
        // The start-of-turn position is saved before the player may change the live board.
        this.boardSnapshot.copyFrom(this.board);
        // startTurn gets b3, whether the side may double, and b4, whether its dice are already
        // set.
        this.currentPlayer.startTurn(b3, b4);
    }
    
    /**
     * Throws IllegalStateException when neither player is a BackgammonGame.
     */
    private BackgammonGame getHumanPlayer() {
        if (this.player1 instanceof BackgammonGame) {
            return (BackgammonGame)this.player1;
        }
        if (this.player2 instanceof BackgammonGame) {
            return (BackgammonGame)this.player2;
        }
        throw new IllegalStateException("No human");
    }
    
    /**
     * Ends a game that passed its move limit. Both players are told the game is scored with true,
     * the game shuts down, and both the resume record and the MatchHistory store are deleted.
     */
    private void endEvaluationGame() {
        BackgammonCanvas.showMessage(Localizer.translate("The evaluation version does only allow approx. every second games to end. You get the full version at www.bgblitz2go.com"));
        this.player2.onGameScored(true);
        this.player1.onGameScored(true);
        this.shutdown(false);
        this.deleteSavedGame();
        MatchHistory.deleteStore();
    }
    
    /**
     * Scores the game: win type times cube value. Example: a gammon (2) with the cube at 4 gives 8
     * points. A resign accepted in offerResign supplies both the win type and the winner through
     * resignResult.
     */
    private void finishGame() {
        this.resumeGame = null;
        this.state = 0;
        ++this.gamesPlayed;
        // Without a resign, the board gives the win type for currentPlayer, the side that made the
        // last move.
        int winType = this.resigned ? 1 : this.board.getWinType(this.currentPlayer.rollIndex);
        if (this.resignResult != null) {
            winType = this.resignResult.winType;
        }
        // With jacoby set, wins with the cube at 1 count as a single game.
        if (this.settings.jacoby && this.board.cubeValue == 1) {
            winType = 1;
        }
        final int n = winType * this.board.cubeValue;
        // The winner is currentPlayer unless an accepted resign named another side.
        PlayerBase playerBase = this.currentPlayer;
        if (this.resignResult != null) {
            playerBase = ((this.resignResult.winner == -1) ? this.player1 : this.player2);
            this.resignResult = null;
        }
        if (playerBase == this.player1) {
            this.score1 += n;
        }
        else {
            this.score2 += n;
        }
        if (this.visible) {
            final BackgammonCanvas instance = BackgammonCanvas.getInstance();
            instance.setHighlight(0);
            if (!PlayerBase.isSupported() || !PlayerBase.isSupported()) {
                this.shutdown(false);
            }
            String s;
            // In match play moneyScore is reset. Otherwise the current scores are added to it, and
            // it is saved through Obmevex.save().
            if (this.settings.isMatchPlay()) {
                final StringBuffer sb = new StringBuffer(48);
                sb.append(Localizer.translate(playerBase.name)).append(Localizer.translate(" wins the ")).append(Localizer.translate("game"));
                sb.append(Localizer.translate(" with ")).append(n).append(Localizer.translate(" points"));
                if (this.score1 >= this.matchLength || this.score2 >= this.matchLength) {
                    sb.append(Localizer.translate(" and the ")).append(Localizer.translate("match"));
                }
                sb.append('.').append(" (").append(this.score1).append("-").append(this.score2).append(")");
                s = sb.toString();
                Obmevex.moneyScore[0] = 0;
                Obmevex.moneyScore[1] = 0;
            }
            else {
                Obmevex.moneyScore[0] += this.score1;
                Obmevex.moneyScore[1] += this.score2;
                s = Localizer.translate(playerBase.name) + Localizer.translate(" wins the ") + Localizer.translate("game") + Localizer.translate(" with ") + n + Localizer.translate(" points") + "." + Localizer.translate(" Money score ") + Obmevex.moneyScore[0] + "-" + Obmevex.moneyScore[1] + ".";
            }
            Obmevex.save();
            BackgammonCanvas.showMessage(s);
            // Once one side reaches the match length, the canvas stops getting updates after the
            // final setCounts below.
            if (this.score1 >= this.matchLength || this.score2 >= this.matchLength) {
                this.visible = false;
            }
            instance.setCounts(this.score1, this.score2, this.matchLength);
        }
        // Match over: stats are recorded, both players get true, the resume record is deleted and
        // the game shuts down. Otherwise the next game is prepared.
        if (this.score1 >= this.matchLength || this.score2 >= this.matchLength) {
            GameStats.recordResult(playerBase instanceof BackgammonGame, this.score1, this.score2, this.matchLength, false);
            this.player2.onGameScored(true);
            this.player1.onGameScored(true);
            this.deleteSavedGame();
            this.shutdown(false);
        }
        else {
            this.boardSnapshot.setupStart();
            BackgammonCanvas.startMessageTimer(null);
            // After the Crawford game, later games are post-Crawford. Otherwise, with the rule on,
            // a Crawford game starts when exactly one side is one point short. Example:
            // matchLength 5 with 4-2 gives true, 4-4 gives false.
            if (this.crawford) {
                this.crawford = false;
                this.postCrawford = true;
                if (this.isSoundOn()) {}
            }
            else if (this.settings.crawfordRule && !this.postCrawford) {
                boolean crawford = false;
                if (this.score1 == this.matchLength - 1 && this.score2 != this.matchLength - 1) {
                    crawford = true;
                }
                else if (this.score2 == this.matchLength - 1 && this.score1 != this.matchLength - 1) {
                    crawford = true;
                }
                this.crawford = crawford;
            }
            this.player1.onGameScored(false);
            this.player2.onGameScored(false);
            // getHumanPlayer throws IllegalStateException when no BackgammonGame plays.
            BackgammonCanvas.getInstance().setCommandListener(this.getHumanPlayer());
        }
    }
    
    /**
     * Passes the turn to the other player before the roll. undoBoard gets the position from the
     * start of the turn just played. noDice makes getDie1 and getDie2 return -1 until the next
     * roll.
     */
    private void switchTurn() {
        this.currentPlayer = ((this.currentPlayer == this.player2) ? this.player1 : this.player2);
        Game.session.player = this.currentPlayer.rollIndex;
        if (this.visible) {
            BackgammonCanvas.getInstance().setHighlight(this.currentPlayer.rollIndex);
        }
        this.undoBoard.copyFrom(this.boardSnapshot);
        this.boardSnapshot.copyFrom(this.board);
        // The new side may double when the cube is at 1 or board.turn equals its rollIndex,
        // outside the Crawford game. Example: cube at 2, board.turn 1 and player2 to move give
        // true.
        final boolean b = (this.board.cubeValue == 1 || this.board.turn == Game.session.player) && !this.crawford;
        this.noDice = true;
        this.currentPlayer.startTurn(b, false);
    }
    
    /**
     * Appends the entry and advances currentMove. The whole record is replayed only when not
     * resuming. b chooses whether lastMove follows; win entries pass false so lastMove keeps the
     * last real action.
     */
    private void addMove(final Action lastMove, final boolean b) {
        this.currentRecord.moves.addElement(lastMove);
        ++this.currentRecord.currentMove;
        if (this.resumeGame == null) {
            this.verifyGameRecord();
        }
        if (b) {
            this.lastMove = lastMove;
        }
    }
    
    /**
     * Only the side to move may resign. Otherwise a player whose isComputer() is false is told so by a
     * FIBS kibitz and gets false, while the AI throws.
     */
    public final boolean offerResign(final PlayerBase playerBase, final int n) throws IllegalStateException {
        if (this.currentPlayer != playerBase) {
            if (!playerBase.isComputer()) {
                FibsConnection.sendCommand("kibitz Sorry, I can only accept resigns when it is your turn.");
                return false;
            }
            throw new IllegalStateException("it's not your turn");
        }
        else {
            final PlayerBase opponent = this.opponentOf(playerBase);
            // The opponent judges the offer from the start-of-turn board and the current dice,
            // which are -1 before the roll.
            if (opponent.acceptsResign(n, this.boardSnapshot, this.getDie1(), this.getDie2())) {
                this.addMove(Action.ofWin(opponent.rollIndex), false);
                // finishGame reads resignResult for the win type and the winner.
                this.resignResult = new ResignResult(n, opponent.rollIndex);
                // The 999 is not read because b is false.
                this.endGame(false, 999);
                return true;
            }
            return false;
        }
    }
    
    /**
     * Runs on the worker thread while holding this object's monitor. State 0 or 6 starts a game, 4
     * scores it, 2 passes the turn, 5 does nothing, and 1 or 3 are only logged.
     */
    public final void processTurn() {
        // Checked before any state is handled, so a game past its limit ends whatever step was
        // queued.
        if (this.currentRecord != null && this.currentRecord.getMiddle() > this.seedLimit && this.seedLimit > 0) {
            this.endEvaluationGame();
            return;
        }
        // Waits in 200 ms steps while PlayerBase.isVisible() is false; the monitor stays held, so
        // wakeRunner callers wait until it ends.
        while (!PlayerBase.isVisible() || !PlayerBase.isVisible()) {
            try {
                Thread.sleep(200L);
            }
            catch (InterruptedException ex) {
                Log.logException(3, "sleep:", ex);
            }
        }
        if (this.state != 0 && this.state != 6) {
            if (this.state == 4) {
                this.finishGame();
            }
            else if (this.state == 2) {
                this.switchTurn();
            }
            else if (this.state == 5) {
                return;
            }
            else {
                logState(this.state, "play");
            }
        }
        else {
            this.doStart(false);
        }
    }
    
    /**
     * Returns the start-of-turn snapshot, not the live board.
     */
    public final Board getBoard() {
        return this.boardSnapshot;
    }
    
    /**
     * Reads settings for strictMode, so it needs settings, which shutdown sets to null.
     */
    public final void setBoard(final Board board) {
        this.board = board;
        if (this.visible) {
            final BackgammonCanvas instance = BackgammonCanvas.getInstance();
            instance.setBoard(this.board);
            instance.redraw();
        }
        this.board.strictMode = this.settings.egyptian;
    }
    
    public final boolean isSoundOn() {
        if (!this.trialExpired && this.settings.isReady()) {
            return true;
        }
        return false;
    }
    
    public final boolean isCrawfordRule() {
        return this.settings.crawfordRule;
    }
    
    public static Dice getSession() {
        return Game.session;
    }
    
    public final void setScore2(final int score2) {
        this.score2 = score2;
        if (this.visible) {
            BackgammonCanvas.getInstance().setCounts(this.score1, this.score2, this.matchLength);
        }
    }
    
    public final void setScore1(final int score1) {
        this.score1 = score1;
        if (this.visible) {
            BackgammonCanvas.getInstance().setCounts(this.score1, this.score2, this.matchLength);
        }
    }
    
    /**
     * 1 during the Crawford game, 2 after it, and 0 otherwise.
     */
    public final int getCrawfordState() {
        if (this.crawford) {
            return 1;
        }
        if (this.postCrawford) {
            return 2;
        }
        return 0;
    }
    
    /**
     * Gives player1 rollIndex -1 and player2 rollIndex 1 and makes this game their owner. On false
     * the players stay assigned but their names are not resolved.
     */
    public final boolean setPlayers(final PlayerBase player1, final PlayerBase player2) {
        this.player1 = player1;
        this.player2 = player2;
        player1.owner = this;
        player1.rollIndex = -1;
        player2.owner = this;
        player2.rollIndex = 1;
        if (!PlayerBase.isEnabled() || !PlayerBase.isEnabled()) {
            return false;
        }
        this.resolvePlayerNames();
        return true;
    }
    
    /**
     * notifyAll runs only when the count goes from 0 to 1. Later calls only add to the count,
     * because the runner empties the queue before it waits again.
     */
    public final synchronized void wakeRunner() {
        if (this.pendingRuns++ == 0) {
            try {
                this.notifyAll();
            }
            catch (IllegalMonitorStateException ex) {
                Log.log(3, "start: septhread");
            }
        }
    }
    
    /**
     * Sets stopped, so later move, double and resign calls are ignored. A limited game gets fresh
     * boards and state 5. exitRequested and notifyAll end the run loop.
     */
    private void shutdown(final boolean b) {
        this.stopped = true;
        if (this.player1 != null) {
            this.player1.onStop();
        }
        if (this.player2 != null) {
            this.player2.onStop();
        }
        if (this.seedLimit != 1959) {
            this.board.setupStart();
            this.boardSnapshot.setupStart();
            this.state = 5;
        }
        this.player2 = null;
        this.player1 = null;
        this.currentPlayer = null;
        this.settings.removeListener(this);
        this.settings = null;
        // Clearing thread makes a later call skip this block.
        if (this.thread != null) {
            this.exitRequested = true;
            synchronized (this) {
                this.notifyAll();
            }
            this.thread = null;
        }
    }
    
    /**
     * For each side the name comes from settings, then from the player's own name, then from the
     * translated theme default. Example: an empty settings name and a null player1.name give
     * firstSideName from the theme.
     */
    private void resolvePlayerNames() {
        String s = this.settings.getAgentName(-1);
        if (s == null || s.equals("")) {
            if (this.player1.name != null) {
                s = this.player1.name;
            }
            else {
                s = Localizer.translate(Obmevex.getTheme().firstSideName);
            }
        }
        String s2 = this.settings.getAgentName(1);
        if (s2 == null || s2.equals("")) {
            if (this.player2.name != null) {
                s2 = this.player2.name;
            }
            else {
                s2 = Localizer.translate(Obmevex.getTheme().secondSideName);
            }
        }
        this.name1 = s;
        this.name2 = s2;
    }
    
    /**
     * -1 between switchTurn and the next roll, when no dice belong to the side to move.
     */
    public final int getDie1() {
        if (this.noDice) {
            return -1;
        }
        return Game.sharedSession.dieOne;
    }
    
    public final int getDie2() {
        if (this.noDice) {
            return -1;
        }
        return Game.sharedSession.dieTwo;
    }
    
    /**
     * -1 for player1 and 1 for player2.
     */
    public final int getSideOnRoll() {
        return this.currentPlayer.rollIndex;
    }
    
    /**
     * Puts the live board back to the position at the start of the turn, dropping any steps
     * entered so far.
     */
    public final void resetTurn() {
        this.board.copyFrom(this.boardSnapshot);
    }
    
    /**
     * null when the current record has no moves; currentRecord must be set, which the first
     * doStart does.
     */
    public final Action getLastMove() {
        if (this.currentRecord.moves.size() == 0) {
            return null;
        }
        return (Action)this.currentRecord.moves.lastElement();
    }
    
    public final int getScore2() {
        return this.score2;
    }
    
    public final int getScore1() {
        return this.score1;
    }
    
    /**
     * The starting score of player2 as stored in the record by startNewGameRecord; getStartScore1
     * returns player1's.
     */
    public final int getStartScore2() {
        return this.currentRecord.cubeOwner;
    }
    
    public final int getStartScore1() {
        return this.currentRecord.doubleCube;
    }
    
    public final String getName2() {
        return this.currentRecord.description;
    }
    
    public final String getName1() {
        return this.currentRecord.name;
    }
    
    public final boolean isJacoby() {
        return this.settings.jacoby;
    }
    
    public final boolean isVibrating() {
        return this.settings.verbose;
    }
    
    /**
     * With restoredFlag true, doStart keeps the record's own starting board instead of copying the
     * resumed position into it.
     */
    public final void setResumeGame(final SearchOptions resumeGame, final boolean restoredFlag) {
        this.resumeGame = resumeGame;
        this.restoredFlag = restoredFlag;
    }
    
    /**
     * Only logs when checkers are missing and leaves the board as it is.
     */
    private void checkIntegrity() {
        if (!this.board.hasAllCheckers()) {
            Log.log(3, "checkIntegrity: false");
        }
    }
    
    /**
     * Replays the whole record on a fresh board. An exception from replaying a move is rethrown
     * after the full record is logged. Positions that fail hasAllCheckers are only logged.
     */
    private void verifyGameRecord() {
        Log.log(1, "checkGameIntegrity number of moves=" + this.currentRecord.currentMove);
        // A fresh board with the record's own nackgammon flag, so the replay starts from the same
        // setup.
        final Board board = new Board(this.currentRecord.nackgammon);
        for (int i = 0; i < this.currentRecord.currentMove; ++i) {
            try {
                board.applyMove((Action)this.currentRecord.moves.elementAt(i));
            }
            catch (RuntimeException ex) {
                Log.log(3, "Applymove threw IllegalArgumentException on move " + (i + 1));
                for (int j = 0; j < this.currentRecord.currentMove; ++j) {
                    Log.log(3, this.currentRecord.moves.elementAt(j).toString());
                }
                throw ex;
            }
            if (!board.hasAllCheckers()) {
                Log.log(3, "assumed illegal board after move:" + this.currentRecord.moves.elementAt(i));
            }
        }
    }
    
    public final void abort() {
        // The next processTurn calls doStart, which offers a double at once when the resumed
        // position has no dice and is not the start; in its other branches the state is replaced
        // by 1.
        this.state = 6;
    }
    
    static {
        // Runs once per class load, so paused and random are shared by every Game.
        Game.paused = false;
        Game.random = new Random();
    }
}
