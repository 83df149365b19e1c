/*
 * Fills the owner's track-info fields when a lookup finishes, then opens dialog 2. Title and
 * description always come from the item. Artist, album and year come from info, or become empty
 * strings when info is null. The shoutcast field is always cleared.
 */
package com.galvolix.thechainsmokerssongs2019;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio525579 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(final Audio525579 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);

        Audio525579.endTrackInfoLoad(owner);

        owner.trackInfoTitle = item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio525579.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio525579.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
