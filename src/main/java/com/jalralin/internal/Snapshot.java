package com.jalralin.internal;

import java.io.Serializable;

/**
 * Base of the context snapshots and results: serializable, with a shallow clone reachable by
 * callers.
 */
public abstract class Snapshot implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
