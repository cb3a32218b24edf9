package com.jalralin.internal;

public enum NetworkType {
    Unknown, None, Mobile, WiFi, Ethernet
}
