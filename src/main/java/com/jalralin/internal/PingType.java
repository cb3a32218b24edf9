package com.jalralin.internal;

public enum PingType {
    TPing, ICMP
}
