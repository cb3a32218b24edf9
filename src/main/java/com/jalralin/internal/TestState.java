package com.jalralin.internal;

public enum TestState {
    CONNECT, RUN, END, ERROR, ABORTED
}
