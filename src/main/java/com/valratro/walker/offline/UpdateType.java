package com.valratro.walker.offline;

// SKELETON: to be written (issue 5)
public enum UpdateType {
    PLAYING
}
