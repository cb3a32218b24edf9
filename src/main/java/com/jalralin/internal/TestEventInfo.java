package com.jalralin.internal;

/** What an engine event concerns: the server and, for ERROR, the cause. */
public class TestEventInfo {
    public final String Server;
    public final String Message;

    TestEventInfo(String server, String message) {
        Server = server;
        Message = message;
    }
}
