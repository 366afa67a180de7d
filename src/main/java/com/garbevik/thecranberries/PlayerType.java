package com.garbevik.thecranberries;

/**
 * How a track reaches the player; the PLAYER_TYPE extra carries its ordinal (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
