package unnamed;

/**
 * Results of an evaluation of the best possible move, including all equity
 * information and suggestion on how to manage the cube.
 */
public final class MoveResult extends EquityStats {

    public boolean doubled;
    public boolean accepted;

    public Outcome cubeDecision;

    public final String toString() {
        return format(null, false);
    }

    public final String format(String board, boolean inPoints) {
        StringBuffer buf = new StringBuffer(super.format(board, inPoints));
        // The Double and Accept lines are printed only when a cube decision was worked out.
        if (this.cubeDecision != null) {
            buf.append("\n");
            buf.append(Localizer.translate("Double"));
            buf.append(": ");
            buf.append(Localizer.translate(this.doubled ? "Yes" : "No"));
            buf.append("\n");
            buf.append(Localizer.translate("Accept"));
            buf.append(": ");
            buf.append(Localizer.translate(this.accepted ? "Yes" : "No"));
        }
        return buf.toString();
    }

    /**
     * Compares the base equity first, then the two cube flags; cubeDecision is not part of equality.
     */
    public final boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof MoveResult)) {
            return false;
        }
        MoveResult other = (MoveResult) obj;
        if (this.doubled != other.doubled) {
            return false;
        }
        if (this.accepted != other.accepted) {
            return false;
        }
        if (this.accepted != other.accepted) {
            return false;
        }
        return true;
    }
}
