/*
 * Single-method listener through which track info lookups report their result.
 */
package com.galvolix.thechainsmokerssongs2019;

/** Receives a track's info, or null when none was found. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
