package unnamed;

import java.util.Vector;

/**
 * A position contains information about positions by storing an initial board
 * position and some moves describing the actions leading to the final board
 * position.
 */
public final class Position {
    public String name, description;
    public Board board;
    public int currentMove, doubleCube, cubeOwner=0;
    public boolean nackgammon;
    public Vector moves;
    
    public Position() {
        board = new Board();
        doubleCube = 0;
        currentMove = 0;
        nackgammon = false;
        moves = new Vector(16, 8);
    }

    /**
     * @return the number of moves in the list
     */
    public final int moveCount() {
        return moves.size();
    }

    public final void setNackgammon() {
        // Nackgammon setup is only applied on an initial board; otherwise it just logs.
        if (board.isStartingPosition()) {
            board.shortSetup = true;
            board.setupStart();
            nackgammon=true;
        } else {
            Log.log(3, "setNackgammon only usable when board is in initial State!");
        }
    }

    private int computeMidpoint(int add) {
        if (add == -1)
            add = currentMove;
        // An empty move list gives turn 0.
        if (moves.size()==0) return 0;
        // Shift binds last, so this is (add + 2 + extra) / 2; e.g. add 3 with first player -1
        // gives 2, otherwise 3.
        return add + 2 + (((Action) moves.elementAt(0)).player != -1 ? 1 : 0) >> 1;
    }

    /**
     * Turn number of the current move, counting two moves per turn and
     * taking the player of the first move into account.
     */
    public final int getMiddle() {
        return computeMidpoint(-1);
    }
}
