/*
 * Names the single player kind, streaming, that the screens use.
 */
package com.sellarex.KicauBurungLengkap;

/**
 * The kind of player the audio screens use.
 */
public enum PlayerType {
    STREAM
}
