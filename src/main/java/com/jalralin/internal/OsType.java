package com.jalralin.internal;

public enum OsType {
    Android
}
