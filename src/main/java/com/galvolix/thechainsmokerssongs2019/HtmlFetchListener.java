/*
 * Passes fetch results to its owner: fetched metadata goes straight to showTrackInfo with the
 * stored item, while raw HTML is kept only for certain flags.
 */
package com.galvolix.thechainsmokerssongs2019;

final class HtmlFetchListener implements HtmlFetchTask.Listener {
    final Audio525579 owner;
    final AudioItem item;

    HtmlFetchListener(final Audio525579 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final StreamMetadata meta) {
        owner.showTrackInfo(item, meta);
    }

    @Override
    public final void onHtmlFetched(final String result, final int updateFlags) {
        // Any other flag value drops the HTML and leaves the previous lastFetchedHtml in place.
        if (updateFlags == -3 || updateFlags == -1) {
            owner.lastFetchedHtml = result;
        }
    }
}
