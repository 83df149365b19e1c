/*
 * Playback kind, with STREAM as its only constant.
 */
package com.galvolix.thechainsmokerssongs2019;

/** How tracks are played. */
public enum PlayerType {
    STREAM
}
