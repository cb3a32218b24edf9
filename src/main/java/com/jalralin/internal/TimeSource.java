package com.jalralin.internal;

public enum TimeSource {
    GPS, NTP, Device
}
