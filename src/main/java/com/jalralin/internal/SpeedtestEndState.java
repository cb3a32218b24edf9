package com.jalralin.internal;

public enum SpeedtestEndState {
    ConnectingToControlServer, LatencyTestStart, LatencyTestEnd, DownloadTestStart, DownloadTestEnd, UploadTestStart, UploadTestEnd
}
