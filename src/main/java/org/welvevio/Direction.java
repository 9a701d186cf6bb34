package org.welvevio;

/**
 * Which end of an edge a node is: OUT follows edges from their tail, IN from their head.
 */
public enum Direction {
    OUT,
    IN,
    BOTH;
}
