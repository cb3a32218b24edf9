package com.jalralin.internal;

public enum NetworkGeneration {
    Gen2, Gen3, Gen4, Gen5NSA, Gen5SA
}
