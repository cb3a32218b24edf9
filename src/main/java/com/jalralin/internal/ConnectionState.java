package com.jalralin.internal;

public enum ConnectionState {
    Unknown, Connecting, Connected, Disconnected
}
