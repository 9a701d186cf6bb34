package org.welvevio;

/**
 * An edge type plus the direction to follow it in. A null edge type means any type.
 */
public class StepType {

    /**
     * Any edge type in both directions.
     */
    public static final StepType ALL_STEPS = new StepType( null, Direction.BOTH );

    private Object edgeType;
    private Direction direction;

    public StepType( Object edgeType, Direction direction ) {
        this.edgeType = edgeType;
        this.direction = direction;
    }

    public Object getEdgeType() {
        return edgeType;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "StepType[" + edgeType + ", " + direction + "]";
    }
}
