/*
 * Holds a track's artist, album and year as plain mutable strings.
 */
package com.galvolix.thechainsmokerssongs2019;

/** A track's artist, album and year as shown in the track info dialog. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
