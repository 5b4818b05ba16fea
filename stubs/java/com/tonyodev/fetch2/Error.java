// Replacement for the download library: why a request or download failed.
package com.tonyodev.fetch2;

public enum Error {
    UNKNOWN, REQUEST_ALREADY_EXIST, HTTP_NOT_FOUND, REQUEST_NOT_SUCCESSFUL
}
