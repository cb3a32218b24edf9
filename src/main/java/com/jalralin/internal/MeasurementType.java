package com.jalralin.internal;

public enum MeasurementType {
    HTTP, TCP20000, HTTP_FILE_DOWNLOAD, HTTP_FILE_UPLOAD
}
