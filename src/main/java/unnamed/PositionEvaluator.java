package unnamed;

import java.io.IOException;

/**
 * The PositionEvaluator class is responsible for evaluating backgammon
 * board positions and producing an estimate of the equity of the position.
 * It produces a win/lose, gammon/backgammon probability distribution from
 * which the equity is computed
 */
public final class PositionEvaluator {
    public static final int UNIT_36 = FixedMath.ONE / 36;
    public static final int HALF_UNIT = FixedMath.ONE / 2;
    public static final int MIN_SCORE = FixedMath.fromInt(-999);
    public static final int MAX_SCORE = FixedMath.fromInt(999);

    public static final int UNIT_1000 = FixedMath.ONE / 1000;
    public static final int UNIT_100 = FixedMath.ONE / 100;

    // All zeros; copied over the 8 bear-off inputs of each side to clear them
    public static final int[] zeroPattern = new int[8];

    // all distinct dice rolls
    public static final int[][] cellPairs =
    {
        {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6},
        {2, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6},
        {3, 3}, {3, 4}, {3, 5}, {3, 6},
        {4, 4}, {4, 5}, {4, 6},
        {5, 5}, {5, 6},
        {6, 6}
    };

    // weight to apply to each roll when computing the overall evaluation
    public static final int[] pairWeights =
    {
        1, 2, 2, 2, 2, 2,
        1, 2, 2, 2, 2,
        1, 2, 2, 2,
        1, 2, 2,
        1, 2,
        1
    };

    /**
     * For each distance, the indices into cellPairs of the rolls used
     * for that distance in computeRunFeatures; {-1} means none.
     */
    public static int[][] patternCells =
    {
        {-1},                          //  25-  0
        {0, 1, 2, 3, 4, 5},              //  24-  1
        {0, 1, 6, 7, 8, 9, 10},            //  23-  2
        {0, 1, 2, 7, 11, 12, 13, 14},     //  22-  3
        {0, 2, 3, 6, 8, 12, 15, 16, 17},   //  21-  4
        {3, 4, 7, 9, 13, 16, 18, 19},      //  20-  5
        {4, 5, 6, 8, 10, 11, 14, 17, 19, 20}, //  19-  6
        {5, 9, 12},                         //  18-  7
        {6, 10, 13, 15},                    //  17-  8
        {11, 14, 16},                       //  16-  9
        {17, 18},                          //  15- 10
        {19},                             //  14- 11
        {11, 15, 20},                      //  13- 12
        {-1},                          //  12- 13
        {-1},                          //  11- 14
        {18},                           //  10- 15
        {15},                           //   9- 16
        {-1},                          //   8- 17
        {20},                           //   7- 18
        {-1},                          //   6- 19
        {18},                           //   5- 20
        {-1},                          //   4- 21
        {-1},                          //   3- 22
        {-1},                          //   2- 23
        {20}                           //   1- 24
    };

    // divisors for the Box and pip-count difference features
    public static final int SCALE_G = FixedMath.fromInt(49) / 3;
    public static final int SCALE_H = FixedMath.fromInt(49) / 3;

    private FilterSettings searchParams; // depth, width, threshold
    private ExpertNet contactNet;
    private ExpertNet raceNet;
    private ExpertNet activeNet; // points to either contact or race
    private MoveSlot[] myRuns;
    private MoveSlot[] oppRuns;
    private boolean skipAdjust;
    private int nodeCount; // number of positions evaluated
    private int[] features; // array for features of the current board
    private int turn;
    private int opponentTurn;
    private Board currentBoard;
    private int searchLevel;
    private ObjectList moveGen;
    private IntHashSet seenHashes;

    // Stuff computed by fillBoardFeatures
    private int myRunCount;
    private int oppRunCount;
    private int myHighestRow;
    private int oppHighestRow;
    private int myLowCount;
    private int oppLowCount;
    private int myHighCount;
    private int oppHighCount;
    private int mySum;
    private int oppSum;
    private int myHighSum;
    private int oppHighSum;
    private int myFirstLate;
    private int oppFirstLate;
    private int myOnes;
    private int oppOnes;

    private int[] directShots;
    private int[] indirectShots;
    private int[] doubleHits;
    private int[] hitPips;
    private int[][] cellUsed;
    private boolean zeroEdges;   // if set, backgammon chances are cleared
    private boolean zeroCenter;  // if set, gammon and backgammon chances are cleared

    /**
     * Instantiate a new <code>PositionEvaluator</code>
     */
    public PositionEvaluator() {
        try {
            this.contactNet = ExpertNet.getContactNet();
            this.raceNet = ExpertNet.getRaceNet();
        } catch (IOException ex) {
            Log.log(3, "TachiAI" + ex.toString());
        }
        this.myRuns = new MoveSlot[15];
        this.oppRuns = new MoveSlot[15];
        for (int i = 0; i < 15; i++) {
            this.myRuns[i] = new MoveSlot();
            this.oppRuns[i] = new MoveSlot();
        }

        this.seenHashes = new IntHashSet(89);
        this.moveGen = new ObjectList();
        this.directShots = new int[cellPairs.length];
        this.indirectShots = new int[cellPairs.length];
        this.doubleHits = new int[cellPairs.length];
        this.hitPips = new int[cellPairs.length];
        this.cellUsed = new int[cellPairs.length][];
        for (int i = 0; i < cellPairs.length; ++i) {
            // For doubles the roll is tracked with one use counter; for other rolls, with one flag
            // per die.
            this.cellUsed[i] = (cellPairs[i][0] == cellPairs[i][1])
                ? new int[1] : new int[2];
        }
    }

    /**
     * This method is the main entry point for the evaluation.  It is called
     * to search the allowed moves and evaluate all resulting positions.
     * <code>equity</code> is set to the computed equity, from the perspective
     * of the <code>me</code> side.
     *
     * @param equity the object to set to the computed equity
     */
    public final void evaluate(Board board, int turn, int me,
        EquityStats equity, int level, FilterSettings params, ScheduledRender bearoff) {
        if ((turn != -1) && (turn != 1)) {
            throw new RuntimeException("evaluate: turn invalid:" + turn);
        }
        if ((me != -1) && (me != 1)) {
            throw new RuntimeException("evaluate: me invalid:" + me);
        }

        searchParams = params;
        setLevel(level);
        this.searchMoves(board, turn, me, equity, level, bearoff);
    }

    /*
     * This method implements the recursive search. "depth" is the search
     * level.  Note that the computed equity is returned in parameter
     * "equity" and is always with respect to "me", the original side to
     * search from.
     */
    private void searchMoves(Board board, int turn, int me,
        EquityStats equity, int depth,
        ScheduledRender bearoff) {
        // First check for game over, or maximum search done

        if ((depth <= 1) ||
            (Math.abs(board.getPoint(1, 0)) == 15) || (Math.abs(board.getPoint(-1, 0)) == 15)) {
            evaluateBoard(board, turn, me, equity);

            if (bearoff != null) {
                bearoff.applyMatchEquity(equity);
            }

            return;
        }

        // Search all possible moves for each dice roll and weight the
        // result of each roll by its probability.

        int pairCount = cellPairs.length;
        equity.reset();
        EquityStats estimated = new EquityStats();

        if (depth == 2) {
            // Only the best move of each roll is needed here
            for (int j = 0; j < pairCount; j++) {
                searchTopMoves(board, turn, me, cellPairs[j][0], cellPairs[j][1],
                    estimated, -1, bearoff);

                equity.addScaled(estimated, pairWeights[j]);
            }

            // The pairWeights sum to 36, so multiplying by UNIT_36 turns the weighted sum into an
            // average over all rolls: 6 doubles at weight 1 and 15 non-doubles at
            // weight 2 give 6 + 30 = 36.
            equity.multiplyBy(UNIT_36);
        } else {
            for (int j = 0; j < pairCount; j++) {
                EquityStats best = new EquityStats();
                Board newBoard = new Board();
                Move[] topMoves;
                int bestScore;

                // collect the best moves for this roll
                topMoves = searchTopMoves(board, turn, me, cellPairs[j][0], cellPairs[j][1],
                    estimated, searchParams.width, bearoff);

                // A null list means the side to move had no legal move for this roll.
                if (topMoves == null) {
                    // no move list: pass the turn and search the
                    // unchanged board one level deeper
                    newBoard.copyFrom(board);
                    searchMoves(newBoard, Board.opponentOf(turn),
                        me, estimated, depth - 1, bearoff);
                } else {
                    // search each of the top moves one level deeper
                    // and keep the best result for the side to move
                    boolean isMyTurn = (turn == me);

                    if (isMyTurn) {
                        bestScore = MIN_SCORE;
                    } else {
                        bestScore = MAX_SCORE;
                    }

                    for (int i = 0; i < topMoves.length; i++) {
                        if (topMoves[i] == null) {
                            continue;
                        }

                        newBoard.copyFrom(board);
                        newBoard.applyMove(topMoves[i].turn);
                        searchMoves(newBoard, Board.opponentOf(turn), me,
                            best, depth - 1, bearoff);

                        if (isMyTurn) {
                            // equityFor(true) is the equity for me, so me maximises and the other
                            // side minimises.
                            if (best.equityFor(true) > bestScore) {
                                bestScore = best.equityFor(true);
                                estimated.copyFrom(best);
                            }

                            // After the first searchParams.depth candidates, the loop stops once a
                            // move falls behind the best by at least threshold. The list is sorted
                            // best first, so later moves are expected to be no better.
                            if (i >= searchParams.depth) {
                                if ((bestScore - best.equityFor(true)) >= searchParams.threshold) {
                                    break;
                                }
                            }
                        } else {
                            if (best.equityFor(true) < bestScore) {
                                bestScore = best.equityFor(true);
                                estimated.copyFrom(best);
                            }

                            if (i >= searchParams.depth) {
                                if ((best.equityFor(true) - bestScore) >= searchParams.threshold) {
                                    break;
                                }
                            }
                        }
                    }
                }

                equity.addScaled(estimated, pairWeights[j]);
            }

            // normalize the weighted estimate
            equity.multiplyBy(UNIT_36);
        }
    }

    /**
     * Evaluates the position at the level set by <code>setLevel</code>,
     * using only the best move of each roll.
     */
    public final void evaluateAtLevel(Board board, int turn, int me,
        EquityStats equity) {
        if ((turn != -1) && (turn != 1)) {
            throw new RuntimeException("evaluate: turn invalid:" + turn);
        }
        if ((me != -1) && (me != 1)) {
            throw new RuntimeException("evaluate: me invalid:" + me);
        }

        if ((searchLevel <= 1) ||
            (Math.abs(board.getPoint(1, 0)) == 15) || (Math.abs(board.getPoint(-1, 0)) == 15)) {
            evaluateBoard(board, turn, me, equity);
            return;
        }

        // search all possible moves for each dice roll
        equity.reset();

        int pairCount = cellPairs.length;
        EquityStats best = new EquityStats();

        for (int j = 0; j < pairCount; j++) {
            searchTopMoves(board, turn, me, cellPairs[j][0], cellPairs[j][1], best,
                -1, null);

            equity.addScaled(best, pairWeights[j]);
        }

        // normalize the weighted estimate
        equity.multiplyBy(UNIT_36);
    }

    /**
     * Search the possible outcomes  from a particular initial roll and
     * return the top <code>n</code> moves sorted by equity.
     */
    public final Move[] searchTopMoves(Board board, int turn, int me,
        int die1, int die2, EquityStats equity, int n, ScheduledRender bearoff) {
        Move[] topMoves = null;
        int topCount = 0;

        boolean isMyTurn = (turn == me);
        EquityStats temp = new EquityStats();
        int currentBest = MIN_SCORE;
        Board newBoard = new Board();

        // moveGen is shared instance state, and it is read below by index. A recursive search must
        // therefore not regenerate moves until this loop is done with it.
        int maxMoves = board.generateMoves(turn, die1, die2, this.moveGen);

        this.seenHashes.clear();

        // With no legal move, the unchanged board is scored with the opponent to move, and the
        // returned null tells the caller that the turn was passed.
        if (maxMoves <= 0) {
            evaluateBoard(board, Board.opponentOf(turn), me, equity);

            if (bearoff != null) {
                bearoff.applyMatchEquity(equity);
            }

            return null;
        }

        if (n > 0) {
            topMoves = new Move[n];
        }

        for (int i = 0; i < maxMoves; i++) {
            // get board situation
            newBoard.copyFrom(board);
            newBoard.applyMove(((Action) this.moveGen.get(i)));

            // Different move sequences can reach the same board, and such repeats are skipped by
            // hash. Boards with a hash collision are also skipped.
            int hash = newBoard.hashCode();

            if (this.seenHashes.contains(hash)) {
                continue;
            }

            this.seenHashes.add(hash);

            evaluateBoard(newBoard, Board.opponentOf(turn), me, temp);

            if (bearoff != null) {
                bearoff.applyMatchEquity(temp);
            }

            if (n <= 0) {
                // not tracking anything but the best move
                if (temp.effectiveEquityFor(isMyTurn) > currentBest) {
                    currentBest = temp.effectiveEquityFor(isMyTurn);
                    equity.copyFrom(temp);
                }
            } else {
                // maintaining an ordered list of top n moves so far
                Move maxPtr = topMoves[n - 1];

                int tempEquity = temp.effectiveEquityFor(isMyTurn);

                if ((maxPtr == null) || (tempEquity > maxPtr.equity.effectiveEquityFor(isMyTurn))) {
                    if (maxPtr == null) {
                        //add a new move
                        maxPtr = new Move();
                        // Actions and equities are copied because moveGen entries and temp are
                        // reused on every iteration.
                        maxPtr.turn = ((Action) this.moveGen.get(i)).copy();
                        maxPtr.equity = (EquityStats) temp.copy();
                        topMoves[topCount++] = maxPtr;
                    } else {
                        // replace move at the end of the list
                        maxPtr.turn = ((Action) this.moveGen.get(i)).copy();
                        maxPtr.equity = (EquityStats) temp.copy();
                    }

                    // maintain the ordering of the list now that we have a new
                    // end of list.
                    for (int j = topCount - 1; j > 0; j--) {
                        if (topMoves[j].equity.effectiveEquityFor(isMyTurn) > topMoves[j - 1].equity.effectiveEquityFor(isMyTurn)) {
                            // swap the two entries
                            Move m = topMoves[j];
                            topMoves[j] = topMoves[j - 1];
                            topMoves[j - 1] = m;
                        }
                    }
                }
            }
        }

        return topMoves;
    }

    private void evaluateBoard(Board board, int turn, int me, EquityStats equity) {
        // A finished game (one side has borne off all 15 checkers) is
        // scored directly; otherwise the contact or race net is used.

        boolean contact = false;
        int meOpponent = Board.opponentOf(me);
        currentBoard = board;
        this.turn = turn;
        // results for "turn": 0 = win backgammon, 1 = win gammon, 2 = win,
        // 3 = lose gammon, 4 = lose backgammon
        int[] results;

        // An exact result is used only when one side has all 15 checkers on point 0. skipAdjust
        // turns this off and makes the net score even finished games.
        if (!skipAdjust &&
            ((checkersAt(-1, 0) == 15) || (checkersAt(1, 0) == 15))) {
            int opponentTurn = Board.opponentOf(turn);
            results = new int[5];

            if (checkersAt(turn, 0) == 15) {
                // the side to move has won; a gammon if the opponent has
                // borne off nothing
                results[2] = FixedMath.ONE;
                results[1] = (checkersAt(opponentTurn, 0) == 0) ? FixedMath.ONE : 0;

                // a backgammon if the opponent's last checker is on point 19 or higher
                int location = 25;

                // The scan runs down from point 25 to the farthest checker of the losing side. It
                // relies on that side still having a checker on the board, which holds because it
                // has not borne off all 15.
                while (Board.sign(currentBoard.getPoint(opponentTurn, location)) != opponentTurn) {
                    location--;
                }

                // The loser is backgammoned when the last checker is still on point 19 or higher,
                // in the mover's terms.
                results[0] = (location < 19) ? 0 : FixedMath.ONE;
                results[3] = 0;
                results[4] = 0;
            } else {
                // the opponent has won
                results[0] = 0;
                results[1] = 0;
                results[2] = 0;
                results[3] = (checkersAt(turn, 0) == 0) ? FixedMath.ONE : 0;

                int location = 25;

                while (Board.sign(currentBoard.getPoint(turn, location)) != turn) {
                    location--;
                }

                results[4] = (location < 19) ? 0 : FixedMath.ONE;
            }
        } else {
            contact = currentBoard.hasContact();

            if (contact) {
                activeNet = contactNet;
            } else {
                activeNet = raceNet;
            }

            ++nodeCount;
            extractFeatures(contact);

            results = activeNet.evaluate();

            // In a race, adjust for the difference in checkers borne off.
            if (!skipAdjust && !contact) {
                // A lead in borne-off checkers adds 1/1000 of win chance per checker. For example,
                // 5 off against 2 off adds 3 * UNIT_1000.
                int leadInMen = Math.abs(currentBoard.getPoint(turn, 0)) -
                    Math.abs(currentBoard.getPoint(Board.opponentOf(turn), 0));

                results[2] += FixedMath.mulFix(FixedMath.fromInt(leadInMen),
                    UNIT_1000);

                if (Math.abs(currentBoard.getPoint(turn, 0)) > 0) {
                    results[1] += UNIT_100;
                }

                if (Math.abs(currentBoard.getPoint(Board.opponentOf(turn), 0)) > 0) {
                    results[1] -= UNIT_100;
                }

                // Keep it within 0..1
                if (results[2] > FixedMath.ONE) {
                    results[2] = FixedMath.ONE;
                }

                if (results[2] < 0) {
                    results[2] = 0;
                }

                if (results[1] > FixedMath.ONE) {
                    results[1] = FixedMath.ONE;
                }

                if (results[1] < 0) {
                    results[1] = 0;
                }
            }
        }

        // The results are for "turn"; they are converted below for the
        // side "me".  First some logical smoothing so that a gammon is
        // never more likely than the win or loss it belongs to.

        // Get the losses
        int lostGammoned = FixedMath.ONE - results[2];

        // Smooth:
        if (results[2] < results[1]) {
            results[1] = results[2];
        }

        if (results[1] < results[0]) {
            results[0] = results[1];
        }

        if (lostGammoned < results[3]) {
            results[3] = lostGammoned;
        }

        if (results[3] < results[4]) {
            results[4] = results[3];
        }

        if (zeroEdges || zeroCenter) {
            results[0] = 0;
            results[4] = 0;
        }

        if (zeroCenter) {
            results[1] = 0;
            results[3] = 0;
        }

        if (turn == me) {
            equity.setWinLose(results[2], lostGammoned);
            equity.setGammons(results[1],
                results[3]);
            equity.setBackgammons(results[0],
                results[4]);
        } else {
            equity.setWinLose(lostGammoned, results[2]);
            equity.setGammons(results[3],
                results[1]);
            equity.setBackgammons(results[4],
                results[0]);
        }

        // A side that has borne off a checker can no longer be gammoned
        // or backgammoned.

        if (!skipAdjust) {
            // These zeroings run after the results are mapped to me and the opponent, so they read
            // point 0 from the perspective of me.
            if (currentBoard.getPoint(meOpponent, 0) != 0) {
                equity.setGammon(0, true);
                equity.setBackgammon(0, true);
            }

            if (currentBoard.getPoint(me, 0) != 0) {
                equity.setGammon(0, false);
                equity.setBackgammon(0, false);
            }

            // In a race, a side whose last checker is below point 19 can no longer be
            // backgammoned.
            if (!contact) {
                int location = 25;

                while (Board.sign(currentBoard.getPoint(meOpponent, location)) != meOpponent) {
                    location--;
                }

                if (location < 19) {
                    equity.setBackgammon(0, true);
                }

                location = 25;

                while (Board.sign(currentBoard.getPoint(me, location)) != me) {
                    location--;
                }

                if (location < 19) {
                    equity.setBackgammon(0, false);
                }
            }
        }

        // Store the evaluation:
        equity.computeEquity();
    }

    /**
     * Given a position on the board get a value.
     *
     * @return the number of checkers of <code>color</code> at that
     * position, or 0 if the position does not hold that color
     */
    private int checkersAt(int color, int position) {
        int man = currentBoard.getPoint(color, position);

        if (Board.sign(man) == color) {
            // It has that color placed
            if (man > 0) {
                return man;
            } else {
                return (-man);
            }
        } else {
            return 0;
        }
    }

    /**
     * This function resets the global variables prior to feature extraction
     * of a new position.
     */
    private void resetState() {
        features = ExpertNet.getInputValues();

        opponentTurn = (turn == -1) ? 1 : -1;

        //  Clear the features from 216 up, so that none of them keeps the
        //  value of a prior board position.

        int maxFeatures = features.length;

        // Features below 216 are overwritten for every position by fillBoardFeatures, but the
        // later features are set only by some passes, so they are cleared here.
        for (int i = 216; i < maxFeatures; i++) {
            features[i] = 0;
        }

        // Reset global variables
        for (int i = 0; ((i < 15) && (myRuns[i].index != -1)); i++) {
            myRuns[i].index = -1;
        }

        for (int i = 0; ((i < 15) && (oppRuns[i].index != -1)); i++) {
            oppRuns[i].index = -1;
        }

        oppRunCount = 0;
        myRunCount = 0;

        oppHighestRow = -1;
        myHighestRow = -1;

        oppLowCount = 0;
        myLowCount = 0;

        oppHighCount = 0;
        myHighCount = 0;

        oppSum = 0;
        mySum = 0;

        oppHighSum = 0;
        myHighSum = 0;

        oppFirstLate = -1;
        myFirstLate = -1;

        oppOnes = 0;
        myOnes = 0;
    }

    /**
     * Note that in the comments for this section, "1-based" indexing
     * is used
     */
    private void extractFeatures(boolean contact) {
        resetState();

        // Compute board representation
        fillBoardFeatures(contact);

        computeEmptyFeatures(); // does feats 216..219

        if (contact) {
            computeEndgameFeatures(contact); // does feats 221..231 and 250..256
            computeRunFeaturesBoth(); // does feats 232..237
            computeMobilityFeature();
            computeFeaturesForBoth();
            computeCornerFeatures();
        } else {
            computeCountFeatures();
            computeFrontierFeatures();
        }
    }

    /**
     * Computes the hitting features for both sides: features 232..234
     * for the side to move and 235..237 for the opponent.
     */
    private void computeRunFeaturesBoth() {
        computeRunFeatures(turn, opponentTurn, 232,
            this.myRuns, this.myRunCount, this.oppRuns, this.oppRunCount, this.myLowCount);

        computeRunFeatures(opponentTurn, turn, 235,
            this.oppRuns, this.oppRunCount, this.myRuns, this.myRunCount, this.oppLowCount);
    }

    /**
     * The destination receives three features: the fraction of rolls with a hit record, the
     * fraction with a double or F-marked record, and the averaged hitPips divided by 294.
     */
    private void computeRunFeatures(int color, int opponentColor,
        int destinationIndex, MoveSlot[] ownRuns, int ownRunCount, MoveSlot[] myRuns,
        int myRunCount, int ownLowCount) {
        int pairCount = cellPairs.length;

        for (int j = 0; j < pairCount; j++) {
            int[] directShots = this.directShots;
            int[] indirectShots = this.indirectShots;
            int[] doubleHits = this.doubleHits;
            hitPips[j] = 0;
            doubleHits[j] = 0;
            indirectShots[j] = 0;
            directShots[j] = 0;

            for (int k = 0; k < cellUsed[j].length; ++k) {
                cellUsed[j][k] = 0;
            }
        }

        // The number of checkers this side has on point 25 reduces the die moves left for each
        // roll.
        int celing = checkersAt(color, 25);

        for (int i = 0; i < myRunCount; i++) {
            MoveSlot mySlot;

            // only single checkers that are not on point 25
            if (((mySlot = myRuns[i]).count != 1) || (mySlot.index == 25)) {
                continue;
            }

            // checkers on 22 and up count only with at least 3 low points made
            if ((ownLowCount < 3) && (mySlot.index >= 22)) {
                continue;
            }

            for (int j = 0; j < ownRunCount; j++) {
                MoveSlot brker = ownRuns[j];

                // Only pairs where this checker is at or ahead of the target are used, so dist is
                // never negative. The largest dist is 24, the last row of patternCells.
                if (brker.index < 25 - mySlot.index) {
                    continue;
                }

                // a low point held by exactly two checkers is not used
                if ((brker.index <= 6) && (brker.count == 2)) {
                    continue;
                }

                // distance from this checker to the target
                int dist = brker.index - (25 - mySlot.index);
                int[] dists = patternCells[dist];

                for (int p = 0; p < dists.length; p++) {
                    int pairIndex = dists[p];

                    if (pairIndex == -1) {
                        break;
                    }

                    int d1 = cellPairs[pairIndex][0];
                    int d2 = cellPairs[pairIndex][1];

                    // Capacity is the number of die moves available (4 for doubles, 2 otherwise)
                    // less the checkers on point 25 that have to be moved first. At zero or below
                    // this roll gives nothing.
                    int capacity = ((d1 == d2) ? 4 : 2) - celing;

                    // no room
                    if (capacity <= 0) {
                        continue;
                    }

                    boolean covered = false;

                    if ((d1 != dist) && (d2 != dist)) {
                        if (d1 == d2) {
                            // doubles: step by d1 and check each intermediate point
                            int remaining = dist - d1;

                            int occupants = 0;
                            int empties = 1;

                            while (remaining > 0) {
                                int dimmUs;

                                // Each stepping point is mapped into the opponent's numbering as
                                // 25 - brker.index + remaining. Two or more opponent checkers
                                // block it, and remaining is then forced below zero.
                                if ((dimmUs = checkersAt(opponentColor,
                                    25 - brker.index + remaining)) >= 2) {
                                    // the way is blocked
                                    remaining = -999;

                                    break;
                                }

                                empties++;

                                if (dimmUs == 1) {
                                    occupants++;
                                }

                                remaining -= d1;
                            }

                            // remaining is 0 only if the distance was reached unblocked
                            if (remaining >= 0) {
                                // With checkers on point 25 the steps must fit into the spare
                                // capacity. The one exception is a single step too many when brker
                                // itself is on point 25.
                                if ((celing != 0) &&
                                    (empties > capacity) &&
                                    !(((capacity - empties) == -1) && (brker.index == 25))) {
                                    continue;
                                }

                                indirectShots[pairIndex]++;
                                hitPips[pairIndex] += 25 - mySlot.index;

                                if (occupants > 0) {
                                    hitPips[pairIndex] += ((25 - mySlot.index) -
                                        d1 - d2);
                                    doubleHits[pairIndex]++;
                                }
                            }
                        } else if ((dist == (d1 + d2)) && ((capacity >= 2) || ((capacity == 1) &&
                                (brker.index == 25))) &&
                                (((checkersAt(opponentColor, 25 - brker.index + d1) <= 1)
                            ? 1 : 0) |
                            ((checkersAt(opponentColor, 25 - brker.index + d2) <= 1) ? 1
                                                                                    : 0)) != 0) {
                            int g1;
                            int g2;

                            // The non-short-circuit | makes sure both g1 and g2 are assigned
                            // before the g1 == 1 / g2 == 1 test reads them.
                            if (((g1 = checkersAt(opponentColor, 25 - brker.index + d1)) <= 1) |
                                    ((g2 = checkersAt(opponentColor, 25 - brker.index + d2)) <= 1)) {
                                if ((g1 == 1) || (g2 == 1)) {
                                    doubleHits[pairIndex]++;
                                    hitPips[pairIndex] += ((25 - mySlot.index) -
                                        ((g1 == 1) ? d1 : d2));
                                }

                                indirectShots[pairIndex]++;
                                hitPips[pairIndex] += 25 - mySlot.index;
                            }
                        }
                    } else {
                        // one die covers the distance directly
                        if ((celing == 0) || (brker.index == 25)) {
                            covered = true;
                        } else if (capacity > 0) {
                            if (d1 == d2) {
                                covered = (checkersAt(opponentColor, d1) <= 1);
                            } else {
                                covered = ((d2 == dist) && (checkersAt(opponentColor, d1) <= 1))
                                    || ((d1 == dist) && (checkersAt(opponentColor, d2) <= 1));
                            }
                        }

                        if (covered) {
                            if (d1 == d2) {
                                // a double is counted at most 4 times
                                if (cellUsed[pairIndex][0] < 4) {
                                    directShots[pairIndex]++;
                                    hitPips[pairIndex] += 25 - mySlot.index;
                                    cellUsed[pairIndex][0]++;
                                }
                            } else {
                                // each die of the roll is used at most once
                                int favoured;
                                int unfavoured;

                                if (d1 == dist) {
                                    favoured = 0;
                                    unfavoured = 1;
                                } else {
                                    favoured = 1;
                                    unfavoured = 0;
                                }

                                // cellUsed keeps one non-double roll from being counted for more
                                // than the dice it has. When capacity is 1, the other die is
                                // marked used as well.
                                if ((cellUsed[pairIndex][favoured] == 0) &&
                                        ((capacity == 2) || (cellUsed[pairIndex][unfavoured] == 0))) {
                                    directShots[pairIndex]++;
                                    hitPips[pairIndex] += 25 - mySlot.index;
                                    cellUsed[pairIndex][favoured] = 1;

                                    if (capacity != 2) {
                                        cellUsed[pairIndex][unfavoured] = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sum over all rolls, weighted by the roll's probability:
        // atK counts rolls with any D/E record, atL rolls with an F record
        // or several records, atM the averaged hitPips.
        int atK = 0;
        int atL = 0;
        int atM = 0;

        for (int j = 0; j < pairCount; j++) {
            int pw = pairWeights[j];

            int dCount = directShots[j];
            int fCount = doubleHits[j];
            int eCount = indirectShots[j];

            if ((dCount > 0) || (eCount > 0)) {
                atK += pw;
            }

            if (fCount > 0) {
                atL += pw;
            }

            // A roll with no F record is counted again in atL when it has two or more D records,
            // or when it is a double (weight 1) with two or more records in all. Its averaged
            // hitPips is then doubled.
            if ((fCount == 0) && ((dCount > 1) || ((pw == 1) && ((dCount + eCount) > 1)))) {
                atL += pw;
                // The average stays in fixed point because fromInt is applied before dividing by
                // the record count. For example, hitPips 30 over 3 records adds fromInt(20) in
                // this branch.
                atM += FixedMath.fromInt(2 * hitPips[j]) / (dCount + eCount);
            } else if ((dCount + eCount) > 0) {
                atM += FixedMath.fromInt(hitPips[j]) / (dCount + eCount);
            }
        }

        // The weights of all 21 rolls sum to 36, so atK / 36 and atL / 36 are fractions of all
        // rolls. atL can reach 72 / 36 because one roll may be added twice.
        this.features[destinationIndex] = FixedMath.fromInt(atK) / 36;
        this.features[destinationIndex + 1] = FixedMath.fromInt(atL) / 36;
        this.features[destinationIndex + 2] = atM / 294;
    }

    /**
     * @param startingFeature the index in the feature array to write.
     */
    private void computeEdgeFeature(int colorHere, int opponentColorHere,
        int startingFeature) {
        int ceiling = 0;

        if ((ceiling = checkersAt(colorHere, 25)) == 0) {
            return;
        }

        boolean multipleAnchors = (ceiling > 1);
        int atK = 0;

        for (int i = 1; i <= 6; i++) {
            if (checkersAt(opponentColorHere, i) > 1) {
                atK += 4 * i;

                for (int j = i + 1; j <= 6; j++) {
                    if (checkersAt(opponentColorHere, j) > 1) {
                        atK += 2 * (i + j);
                    } else if (multipleAnchors) {
                        atK += 2 * i;
                    }
                }
            } else if (multipleAnchors) {
                for (int j = i + 1; j <= 6; j++) {
                    if (checkersAt(opponentColorHere, j) > 1) {
                        atK += 2 * j;
                    }
                }
            }
        }

        this.features[startingFeature] = FixedMath.fromInt(atK) / 294;
    }

    private void computeFeaturesForBoth() {
        computeEdgeFeature(turn, opponentTurn, 227);

        computeEdgeFeature(opponentTurn, turn, 228);
    }

    private void computeCountFeatures() {
        int whites = 0;
        int myHigh = 0;

        for (int i = 0; i < myRunCount; i++) {
            MoveSlot slot = myRuns[i];
            // (index + 5) / 6 is the number of six-point quarters a checker must cross. For
            // example, point 7 gives 2 and point 6 gives 1.
            whites += ((slot.index + 5) / 6) * (slot.count);

            if (slot.index > 6) {
                myHigh += (((slot.index - 1) / 6) * (slot.count));
            }
        }

        int blacks = 0;
        int oppHigh = 0;

        for (int i = 0; i < oppRunCount; i++) {
            MoveSlot slot = oppRuns[i];
            blacks += ((slot.index + 5) / 6) * (slot.count);

            if (slot.index > 6) {
                oppHigh += (((slot.index - 1) / 6) * (slot.count));
            }
        }

        features[220] = FixedMath.fromInt(whites - blacks) / 10;
        features[221] = FixedMath.fromInt(myHigh) / 8;
        features[222] = FixedMath.fromInt(oppHigh) / 8;

        Box pr = currentBoard.getScoreInfo();

        // Difference of the Box values from the side to move, stored in feature 223
        int myReduceH = ((turn) == 1)
            ? (pr.height - pr.width) : (pr.width - pr.height);
        // The offset of 4 is added before dividing by SCALE_H (49/3). For example, a difference of
        // 0 gives 4 / 16.33, about 0.245.
        features[223] = FixedMath.divFix(FixedMath.fromInt(myReduceH + 4),
            SCALE_H);
    }

    private void computeFrontierFeatures() {
        int seenMyHomeBlock = 0;
        int myPins = 0;
        int myHighToCheck = Math.min(6, myHighestRow);

        // count empty points after the first occupied home point
        for (int i = 1; i <= myHighToCheck; i++) {
            // getPoint is read raw here, so any checker of either colour counts as occupied.
            int t = currentBoard.getPoint(turn, i);

            if (seenMyHomeBlock != 0) {
                if (t == 0) {
                    myPins++;
                }
            } else if (t != 0) {
                seenMyHomeBlock = 1;
            }
        }

        this.features[224] = FixedMath.fromInt(myPins);

        int seenOppHomeBlock = 0;
        int oppPins = 0;
        int oppHighToCheck = Math.min(6, oppHighestRow);

        for (int i = 1; i <= oppHighToCheck; i++) {
            int t = currentBoard.getPoint(opponentTurn, i);

            if (seenOppHomeBlock != 0) {
                if (t == 0) {
                    oppPins++;
                }
            } else if (t != 0) {
                seenOppHomeBlock = 1;
            }
        }

        features[225] = FixedMath.fromInt(oppPins);
    }

    private void computeEndgameFeatures(boolean contact) {
        // A default of 25 (with checkers on 19 and up) or 13 is put in only when exactly one side
        // has such a point. When neither side has one, both stay -1 and feature 250 is 0.
        if ((myFirstLate != -1) != (oppFirstLate != -1)) {
            // use 25 or 13 for the side without such a point
            if (myFirstLate == -1) {
                myFirstLate = (myHighCount > 0) ? 25 : 13;
            }

            if (oppFirstLate == -1) {
                oppFirstLate = (oppHighCount > 0) ? 25 : 13;
            }
        }

        // Integer division truncates toward zero before the conversion. For example, 21 - 16 = 5
        // gives fromInt(2).
        features[250] = FixedMath.fromInt((myFirstLate - oppFirstLate) / 2);

        // These features reuse indices 221..226, which computeCountFeatures fills only for race
        // positions. The two never run for the same board.
        features[221] = FixedMath.fromInt(myLowCount) / 6;
        features[222] = FixedMath.ONE -
            (FixedMath.fromInt(myLowCount * myLowCount) / 36);
        features[223] = FixedMath.fromInt((6 - myLowCount) *
                (6 - myLowCount)) / 36;

        features[224] = FixedMath.fromInt(oppLowCount) / 6;
        features[225] = FixedMath.ONE -
            (FixedMath.fromInt(oppLowCount * oppLowCount) / 36);
        features[226] = FixedMath.fromInt((6 - oppLowCount) *
                (6 - oppLowCount)) / 36;

        // number of single checkers in the home board
        features[251] = FixedMath.fromInt(myOnes);
        features[252] = FixedMath.fromInt(oppOnes);

        // probability from both pip sums, mapped to -1..1
        int mycase = CostModel.probability(mySum, oppSum);
        // The probability is fixed-point in 0..ONE, so 2p - 1 gives the range -1..1.
        features[229] = 2 * mycase - FixedMath.ONE;

        // diff in pip count
        features[230] = FixedMath.divFix(FixedMath.fromInt(oppSum - mySum + 4), SCALE_G);

        // diff in checkers on points 19 and up
        features[231] = FixedMath.fromInt(oppHighCount - myHighCount) / 2;

        // odd checker counts on my two highest occupied home points
        if ((myHighestRow <= 6) && contact) {
            int pcount = 0;

            for (int i = 6; i >= 1; i--) {
                int t;

                // A point is marked when it holds an odd count. The scan stops after the second
                // non-empty point, counting from point 6 down.
                if (((t = checkersAt(turn, i)) & 1) != 0) {
                    features[253 + pcount] = FixedMath.ONE;
                }

                if ((t != 0) && (++pcount >= 2)) {
                    break;
                }
            }
        }

        // odd checker counts on the opponent's two highest occupied home points
        if ((oppHighestRow <= 6) && contact) {
            int pcount = 0;

            for (int i = 6; i >= 1; i--) {
                int t;

                if (((t = checkersAt(opponentTurn, i)) & 1) != 0) {
                    features[255 + pcount] = FixedMath.ONE;
                }

                if ((t != 0) && (++pcount >= 2)) {
                    return;
                }
            }
        }
    }

    private void computeEmptyFeatures() {
        // my pips outside the home board
        features[216] = FixedMath.fromInt(myHighSum) / 77;

        // opponent's pips outside the home board
        features[217] = FixedMath.fromInt(oppHighSum) / 77;

        // whether all my checkers are in the home board
        if (myHighestRow <= 6) {
            features[218] = FixedMath.ONE;
        }

        // whether all the opponent's checkers are in the home board
        if (oppHighestRow <= 6) {
            features[219] = FixedMath.ONE;
        }
    }

    private void fillBoardFeatures(boolean contact) {
        for (int i = 1; i <= 25; i++) {
            int myC = checkersAt(turn, i);
            int opC = checkersAt(opponentTurn, i);

            // At least 1 ?
            features[4 * (i - 1)] = (myC >= 1) ? FixedMath.ONE : 0;

            // At least 2 ?
            features[4 * (i - 1) + 1] = (myC >= 2) ? FixedMath.ONE : 0;

            // At least 3 ?
            features[4 * (i - 1) + 2] = (myC >= 3) ? FixedMath.ONE : 0;

            // How many more than 3, divided by 3
            features[4 * (i - 1) + 3] = (myC >= 4) ? FixedMath.fromInt(myC - 3) / 3 : 0;

            features[4 * (i - 1) + 108 + 0] = (opC >= 1) ? FixedMath.ONE
                                                                                 : 0;
            features[4 * (i - 1) + 108 + 1] = (opC >= 2) ? FixedMath.ONE
                                                                                 : 0;
            features[4 * (i - 1) + 108 + 2] = (opC >= 3) ? FixedMath.ONE
                                                                                 : 0;
            features[4 * (i - 1) + 108 + 3] = (opC >= 4)
                ? FixedMath.fromInt(opC - 3) / 3 : 0;

            if (myC > 0) {
                // Made low points (2 or more on 1..6) and checkers on 19 and up are counted
                // separately. A made point below 7 never adds to the high count.
                if ((myC >= 2) && (i <= 6)) {
                    myLowCount++;
                } else if (i >= 19) {
                    myHighCount += myC;
                }

                if (contact && (myC >= 2) && (i >= 16) && (i <= 21)) {
                    features[238] = FixedMath.ONE;

                    if (myFirstLate == -1) {
                        myFirstLate = i;
                    }
                }

                mySum += (i * myC);

                if (i > 6) {
                    myHighSum += ((i - 6) * myC);
                } else if (myC == 1) {
                    myOnes++;
                }

                myHighestRow = i;

                // Runs are filled in ascending point order, so the last one has the highest point,
                // which is also myHighestRow. There are at most 15 runs because there are 15
                // checkers.
                myRuns[myRunCount].index = i;
                myRuns[myRunCount++].count = myC;
            }

            if (opC > 0) {
                if ((opC >= 2) && (i <= 6)) {
                    oppLowCount++;
                } else if (i >= 19) {
                    oppHighCount += opC;
                }

                if (contact && (opC >= 2) && (i >= 16) && (i <= 21)) {
                    features[239] = FixedMath.ONE;

                    if (oppFirstLate == -1) {
                        oppFirstLate = i;
                    }
                }

                oppSum += (i * opC);

                if (i > 6) {
                    oppHighSum += ((i - 6) * opC);
                } else if (opC == 1) {
                    oppOnes++;
                }

                oppHighestRow = i;

                oppRuns[oppRunCount].index = i;
                oppRuns[oppRunCount++].count = opC;
            }
        }

        // Compute My and Opponent Bearoff
        int myBearC = checkersAt(turn, 0);
        int opBearC = checkersAt(opponentTurn, 0);

        // Zero Features for both Bearoffs
        System.arraycopy(zeroPattern, 0, features, 100, 8);
        System.arraycopy(zeroPattern, 0, features, 208, 8);

        // Each input covers two borne-off checkers, and an odd last checker gives HALF_UNIT. For
        // example, 5 off gives ONE, ONE, HALF_UNIT.
        for (int i = 0; i < myBearC; i += 2) {
            features[100 + (i >> 1)] = ((myBearC - i) == 1)
                ? HALF_UNIT : FixedMath.ONE;
        }

        for (int i = 0; i < opBearC; i += 2) {
            features[208 + (i >> 1)] = ((opBearC - i) == 1)
                ? HALF_UNIT : FixedMath.ONE;
        }
    }

    /**
     * Computes feature 220 from the overlap of both sides' checkers.
     */
    private void computeMobilityFeature() {
        int score = 0;

        for (int i = 0; i < myRunCount; i++) {
            MoveSlot test = myRuns[i];

            // Only my checkers at or beyond the opponent's farthest checker, mapped into my
            // numbering as 25 - oppHighestRow, can overlap it.
            if (test.index < (25 - oppHighestRow)) {
                continue;
            }

            for (int j = 0; j < oppRunCount; j++) {
                MoveSlot m = oppRuns[j];

                if (test.index >= (25 - m.index)) {
                    score += ((test.index - (25 - m.index)) * (test.count + oppRuns[j].count));
                }
            }
        }

        // normalize it based on the estimated maximum
        int scale = 541;

        // Large scores are divided by 4 and capped at 2047, with the scale divided by about 4 to
        // keep the result comparable. The value is never above 2047 / 135.
        if (score > 2047) {
            score >>= 2;
            scale = 135;
            score = Math.min(score, 2047);
        }

        features[220] = FixedMath.fromInt(score) / scale;
    }

    /**
     * Computes features 240..249 from the best six-point window of made
     * points for each side.
     */
    private void computeCornerFeatures() {
        int meatch = myLowCount;
        int oppinch = oppLowCount;
        int bestme = myLowCount;
        int bestopp = oppLowCount;
        int max_point4mc = 6;
        int max_point4vm = 6;

        // slide a six-point window from 1..6 up to 16..21
        for (int high = 7; high <= 21; high++) {
            // Stepping the window by one point drops point high-6 and adds point high, so each
            // move costs O(1).
            if (checkersAt(turn, high - 6) >= 2) {
                meatch--;
            }

            if (checkersAt(turn, high) >= 2) {
                meatch++;
            }

            if (checkersAt(opponentTurn, high - 6) >= 2) {
                oppinch--;
            }

            if (checkersAt(opponentTurn, high) >= 2) {
                oppinch++;
            }

            // A strict > keeps the lowest window among ties. The window ending at 6 is the default
            // when no later window is better.
            if (meatch > bestme) {
                bestme = meatch;
                max_point4mc = high;
            }

            if (oppinch > bestopp) {
                bestopp = oppinch;
                max_point4vm = high;
            }
        }

        // One flag is set for each count of 3 or more in the best window, so bestme = 5 sets
        // features 240..242.
        for (int h = 3; h <= bestme; h++) {
            this.features[240 + (h - 3)] = FixedMath.ONE;
        }

        for (int h = 3; h <= bestopp; h++) {
            this.features[244 + (h - 3)] = FixedMath.ONE;
        }

        // opponent checkers behind my best window
        int opPips = 0;

        // Scans from point 25 - max_point4mc + 3 up to 25, in the opponent's numbering. With the
        // best window ending at my point 6 the scan starts at 22, covering the four points 22..25.
        for (int k = 25 - max_point4mc + 3; k <= 25; k++) {
            int m;

            if ((m = checkersAt(opponentTurn, k)) > 0) {
                opPips += m;
            }
        }

        features[248] = FixedMath.fromInt(opPips) / 2;

        int mePips = 0;

        // The same scan for my checkers against the opponent's best window. With max_point4vm = 21
        // it starts at my point 7.
        for (int k = 25 - max_point4vm + 3; k <= 25; k++) {
            int m;

            if ((m = checkersAt(turn, k)) > 0) {
                mePips += m;
            }
        }

        features[249] = FixedMath.fromInt(mePips) / 2;
    }

    public final void setLevel(int setting) {
        switch (setting) {
        case 2:
            searchLevel = 2;

            return;

        case 3:
            searchLevel = 3;

            return;

        default:
            // Any level other than 2 or 3 falls back to 1, which evaluates the board directly.
            searchLevel = 1;

            return;
        }
    }

    /**
     * Resets the evaluation counter.
     */
    public final void resetCounter() {
        nodeCount = 0;
    }
}
