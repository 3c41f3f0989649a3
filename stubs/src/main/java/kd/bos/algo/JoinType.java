// Stand-in for the host platform that loads the plug-ins: written for this project from its callers, not the platform's code.
package kd.bos.algo;

/** Stand-in for the platform's data engine (not the platform's code): the kinds of join. */
public enum JoinType {
    INNER, LEFT, FULL
}
