package com.cynelor.laguamysearch;

/**
 * How tracks reach the player; its ordinal travels as the PLAYER_TYPE extra.
 */
enum PlayerType {
    STREAM
}
