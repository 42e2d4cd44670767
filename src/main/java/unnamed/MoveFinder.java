package unnamed;

/**
 * This class finds the best move in a given backgammon position.
 */
public final class MoveFinder extends GameEngine {

    /** Object that evaluates the actual move. */
    private PositionEvaluator evaluator;

    /** Object containing the result of a calculated move. */
    private MoveResult moveResult;

    /** Object containing all possible moves. */
    private ObjectList moveList;

    /** Hashes of the positions already evaluated, to skip duplicate moves. */
    private IntHashSet transpositionTable;

    private int evalMode;

    /** Object that applies cube strategies. */
    private MoveChooser cubeTable = new MoveChooser();

    /** Object that looks up match equity tables when playing in a match. */
    private CostModel scoreTable;

    /** Points one side still needs to win the match. */
    private int distanceA;

    /** Points the other side still needs to win the match. */
    private int distanceB;

    /** Indicates whether we are playing in a match. */
    private boolean hasDistances;

    /** Indicates whether either side needs only one more point. */
    private boolean oneAway;

    /**
     * Sets up one reusable evaluator, a move buffer sized for 500 actions and the
     * duplicate-position set, then starts at the quickest level.
     */
    public MoveFinder() {
        this.evaluator = new PositionEvaluator();
        this.moveList = new ObjectList(500);
        this.transpositionTable = new IntHashSet();
        setLevel(1);
    }

    /**
     * Only 2 and 3 are kept as given; any other value, including 0 or negatives, falls back to
     * level 1.
     */
    public final void setLevel(final int level) {
        switch (level) {
            case 2:
                this.evalMode = 2;
                break;
            case 3:
                this.evalMode = 3;
                break;
            default:
                this.evalMode = 1;
                break;
        }
    }

    /**
     * Does nothing once the engine is stopped, so the previous distances stay in place.
     */
    private void updateDistances(SearchOptions params) {
        if (this.stopped) {
            return;
        }
        // A matchLength of zero or less means money play, so no match equity table is used.
        this.hasDistances = params.matchLength > 0;
        if (this.hasDistances) {
            this.scoreTable = CostModel.getInstance();
            this.scoreTable.setLength(params.matchLength);
            // The player sign picks which stored score belongs to the side on roll; for example
            // matchLength 7, score2 3, score1 5 and player -1 give distanceA 2 and distanceB 4.
            this.distanceA = params.matchLength - (params.player == -1 ? params.score1 : params.score2);
            this.distanceB = params.matchLength - (params.player == -1 ? params.score2 : params.score1);
            // A distance outside 1..matchLength means the score does not fit this match, so match
            // handling is dropped for this search.
            if (this.distanceA <= 0 || this.distanceA > params.matchLength) {
                this.hasDistances = false;
            }
            if (this.distanceB <= 0 || this.distanceB > params.matchLength) {
                this.hasDistances = false;
            }
            // Worked out even when hasDistances was just cleared; it is read only while
            // hasDistances is true.
            this.oneAway = this.distanceA == 1 || this.distanceB == 1;
        }
    }

    /**
     * Gets the best moves for the given position.
     * @param params Parameters for the current match.
     * @return A list of candidate moves.
     */
    public final ObjectList bestMoves(SearchOptions params) {
        return findMoves(params, null);
    }

    /**
     * Returns null when there are no legal moves, otherwise at most maxCandidates moves ordered
     * best first.
     */
    private ObjectList findMoves(SearchOptions params, Action forcedMove) {
        Action favoredAction = null;
        int numMoves = 0;
        boolean forcedMoveFound = false;
        int forcedMoveHash = -1;
        Board workingBoard = params.position;
        Board tempBoard = new Board();
        numMoves = workingBoard.generateMoves(params.player, params.die1, params.die2, this.moveList);

        // Edge case: out of moves.
        this.moveResult = new MoveResult();
        if (numMoves <= 0) {
            return null;
        }

        // A quick evaluation first picks the most promising moves (at most
        // maxCandidates of them); only those get the deeper, more expensive
        // evaluation.
        int maxMoves = Math.min(super.maxCandidates, numMoves);
        Move[] candidateMoves = new Move[maxMoves];
        int numCandidates = 0;

        // To keep execution reasonably short, it avoids evaluating duplicate
        // moves.
        this.transpositionTable.clear();
        // The first pass always runs at level 1, whatever level is set, so the cheap screening
        // stays cheap.
        this.evaluator.setLevel(1);

        // Work out the match distances if this is a match.
        this.updateDistances(params);

        // If there's a forced move, evaluate its hash so we can detect it later
        // on.
        ScheduledRender filter;
        if (forcedMove != null) {
            tempBoard.copyFrom(workingBoard);
            // Hashing the board after the move, not the action, lets any move order that reaches
            // the same position count as the forced move.
            tempBoard.applyMove(forcedMove);
            forcedMoveHash = tempBoard.hashCode();
        }

        if (this.hasDistances) {
            // The filter takes the cube value of the position before any move is played.
            filter = new ScheduledRender(this.scoreTable, this.oneAway, this.distanceA, this.distanceB, workingBoard.cubeValue);
        } else {
            filter = null;
        }

        // This next bit finds a suitable starting list of moves, using level 1
        // (i.e. quick) evaluation.
        for (int i = 0; i < numMoves; i++) {
            tempBoard.copyFrom(workingBoard);
            tempBoard.applyMove((Action) this.moveList.get(i));
            int boardHash = tempBoard.hashCode();
            // Positions reached by another dice order are skipped, so each position gets evaluated
            // only once.
            if (this.transpositionTable.contains(boardHash)) {
                continue;
            }

            // Remember that we've seen this position.
            this.transpositionTable.add(boardHash);

            // If a forced move was given, and we found it, this may be the
            // one to pick eventually.
            if (forcedMove != null && boardHash == forcedMoveHash) {
                forcedMoveFound = true;
            }

            // Worked out on every iteration, though it depends only on params.player.
            int onRoll = Board.opponentOf(params.player);
            this.evaluator.evaluateAtLevel(tempBoard, onRoll, params.player, this.moveResult);

            // Profit from the match equity table if it exists.
            if (this.hasDistances) {
                filter.applyMatchEquity(this.moveResult);
                // Negative match equity is raised to zero before it is compared.
                if (this.moveResult.matchEquityFor(true) < 0) {
                    this.moveResult.setMatchEquity(0, true);
                }
            }

            Move thisMove;
            // The slot to replace is normally the last one; if the favored move sits there it is
            // kept and the next-to-last slot is used, so this needs maxCandidates of at least 2
            // once the list is full.
            if ((thisMove = candidateMoves[maxMoves - 1]) != null && thisMove.turn == favoredAction) {
                thisMove = candidateMoves[maxMoves - 2];
            }

            // If we find the list is too long, start trimming the worst
            // moves.
            // In case of a tie, we just keep the first best move.
            int priority = this.moveResult.effectiveEquityFor(true);
            // The forced move goes in even when its equity is lower; a tie does not replace an
            // earlier move, so the first one seen stays.
            if (thisMove == null || priority > thisMove.equity.effectiveEquityFor(true) || forcedMoveFound) {
                // If we've still got space, just add one, otherwise
                // replace the last one in the list with the new move.
                if (thisMove == null) {
                    thisMove = new Move();
                    // Copies are stored because moveList and moveResult are reused on the next
                    // iteration.
                    thisMove.turn = ((Action) this.moveList.get(i)).copy();
                    thisMove.equity = (EquityStats) this.moveResult.copy();
                    candidateMoves[numCandidates++] = thisMove;
                } else {
                    thisMove.turn = ((Action) this.moveList.get(i)).copy();
                    thisMove.equity = (EquityStats) this.moveResult.copy();
                }

                // If this move should be kept irrespective of its
                // equity, remember it since we're adding it now.
                if (forcedMoveFound) {
                    favoredAction = thisMove.turn;
                }

                // Make sure the order of moves is from best to
                // worst.
                int down;
                // A single bubble pass from the bottom is enough, since only the new or replaced
                // entry can be out of order.
                for (down = numCandidates - 1; down > 0; down--) {
                    if (candidateMoves[down].equity.effectiveEquityFor(true) > candidateMoves[down - 1].equity.effectiveEquityFor(true)) {
                        Move temp = candidateMoves[down];
                        candidateMoves[down] = candidateMoves[down - 1];
                        candidateMoves[down - 1] = temp;
                    }
                }

                // Reset so the flag affects only the iteration where the forced position was
                // found.
                forcedMoveFound = false;
            }
        }

        // Now it's time to actually evaluate those moves we selected as the
        // most promising, at the configured evaluation level.
        if (this.evalMode >= 2) {
            for (int i = 0; i < numCandidates; i++) {
                tempBoard.copyFrom(workingBoard);
                tempBoard.applyMove(candidateMoves[i].turn);

                this.evaluator.evaluate(tempBoard,
                        Board.opponentOf(params.player),
                        params.player, this.moveResult, this.evalMode, FilterSettings.maxTwo, filter);

                if (this.hasDistances) {
                    if (this.oneAway) {
                        // Near the end of a match the reversed cost function is used to turn the
                        // result into match equity.
                        this.moveResult.setMatchEquity(this.scoreTable.totalCostReversed(params.cubeValue, this.distanceA, this.distanceB, this.moveResult), true);
                    } else {
                        this.moveResult.setMatchEquity(this.scoreTable.totalCost(params.cubeValue, this.distanceA, this.distanceB, this.moveResult), true);
                    }
                }

                // Store the deeper evaluation with the candidate move.
                candidateMoves[i].equity.copyFrom(this.moveResult);
            }

            // Sort them again based on the deeper evaluation.
            boolean changedOrder = true;
            // The order can change completely after the deeper evaluation, so the bubble sort
            // repeats until a whole pass makes no swap.
            while (changedOrder) {
                changedOrder = false;
                for (int i = 0; i < numCandidates - 1; i++) {
                    if (candidateMoves[i].equity.effectiveEquityFor(true) < candidateMoves[i + 1].equity.effectiveEquityFor(true)) {
                        Move temp = candidateMoves[i];
                        candidateMoves[i] = candidateMoves[i + 1];
                        candidateMoves[i + 1] = temp;
                        changedOrder = true;
                    }
                }
            }
        }

        // Put all candidate moves in a vector.
        ObjectList moves = new ObjectList(numCandidates);
        for (int i = 0; i < numCandidates; i++) {
            // The favored move is compared by reference and wrapped in a StateCopy so callers can
            // tell it apart.
            if (forcedMove != null && candidateMoves[i].turn == favoredAction) {
                moves.add(new StateCopy(candidateMoves[i]));
            } else {
                moves.add(candidateMoves[i]);
            }
        }
        return moves;
    }

    /**
     * Evaluates the position itself at the configured level and, if asked, adds the cube decision;
     * the result object is replaced on each call.
     */
    public final MoveResult evaluate(SearchOptions params, boolean evaluateCube) {
        this.moveResult = new MoveResult();
        ScheduledRender filter;
        this.updateDistances(params);
        if (this.hasDistances) {
            filter = new ScheduledRender(this.scoreTable, this.oneAway, this.distanceA, this.distanceB, params.position.cubeValue);
        } else {
            filter = null;
        }

        // How accurately to evaluate the move depends
        // on the level set by the user.
        this.evaluator.evaluate(params.position, params.player, params.player, this.moveResult, this.evalMode, FilterSettings.standardFilter, filter);
        if (this.hasDistances) {
            filter.applyMatchEquity(this.moveResult);
        }

        // If cube information was requested, calculate it.
        if (evaluateCube) {
            this.cubeTable.setJacoby(params.jacoby);
            Outcome info;
            // Money play uses the plain cube evaluation; match play also passes the score and
            // match length.
            if (params.matchLength <= 0) {
                info = this.cubeTable.evaluateCube(params.position, this.moveResult, params.cubeValue);
            } else {
                int mode = 0;
                // crawford takes priority; mode 2 is chosen when either side is one point from the
                // match length.
                if (params.crawford) {
                    mode = 1;
                } else if (params.matchLength - params.score1 == 1 || params.matchLength - params.score2 == 1) {
                    mode = 2;
                }

                info = this.cubeTable.evaluateMove(
                        params.position,
                        this.moveResult,
                        params.player,
                        params.matchLength,
                        params.score2,
                        params.score1,
                        params.cubeValue,
                        mode);
            }
            this.moveResult.doubled = info.isDouble();
            this.moveResult.accepted = info.isTake();
            this.moveResult.cubeDecision = info;
        }

        return this.moveResult;
    }
}
