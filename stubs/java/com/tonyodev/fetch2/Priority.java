// Replacement for the download library: request priorities.
package com.tonyodev.fetch2;

public enum Priority {
    LOW, NORMAL, HIGH
}
