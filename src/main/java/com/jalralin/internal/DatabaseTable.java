package com.jalralin.internal;

public enum DatabaseTable {
    ST
}
