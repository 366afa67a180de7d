package com.garbevik.thecranberries;

/**
 * The player behind AudioService, as far as callers outside it need to know: which operations
 * the current source allows, and seeking.
 */
interface PlayerControl {

    enum Operation {SEEK_TO}

    boolean supports(Operation operation);

    void seekTo(int ms);
}
