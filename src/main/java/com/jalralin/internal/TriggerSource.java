package com.jalralin.internal;

public enum TriggerSource {
    Manual
}
