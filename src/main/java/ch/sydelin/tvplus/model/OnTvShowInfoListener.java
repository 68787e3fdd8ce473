/*
 * Single callback reporting that a show's info was chosen, given its boxed Long id.
 */
package ch.sydelin.tvplus.model;

public interface OnTvShowInfoListener {

    void onTvShowInfoSelected(Long showId);
}
