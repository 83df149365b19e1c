package com.galvolix.thechainsmokerssongs2019;

/**
 * Same as TrackInfoLoadedCallback with null info, except that removeTrackInfoDialog runs before the
 * fields are set rather than after.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio525579 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio525579 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio525579.endTrackInfoLoad(owner);

        Audio525579.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio525579.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
