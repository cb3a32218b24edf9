package com.jalralin.internal;

public enum ProgressState {
    PING_INIT, PING_RUN, PING_END, DOWN_INIT, DOWN_RUN, DOWN_END, UP_INIT, UP_RUN, UP_END, FINISH, ABORTED, ERROR
}
