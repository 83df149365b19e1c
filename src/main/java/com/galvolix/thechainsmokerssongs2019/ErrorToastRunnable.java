/*
 * Runnable that closes dialog 3 on its owner and shows a long toast saying track info could not be
 * obtained.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio525579 owner;

    ErrorToastRunnable(final Audio525579 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
