/*
 * Mutable holder shared through AdProgressInterface; AdManager reads the player and the content
 * asset from it each time it decides on a break, so a value set here counts from the next check.
 * Nothing is validated and each field stays null until set.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;

/**
 * Where the player is: the player, the content, the asset it plays and the parameters.
 */
public class AdProgress {

    private MoviePlayerInterface mPlayer;
    /**
     * AdManager compares the player's current asset with this one by identity to tell content from
     * ads, so it must be the same object the player holds.
     */
    private MoviePlayerAsset mContentVideoAsset;
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MoviePlayerParam mMoviePlayerParam;

    public MoviePlayerInterface getPlayer() {
        return mPlayer;
    }

    public void setPlayer(MoviePlayerInterface player) {
        mPlayer = player;
    }

    public MoviePlayerAsset getContentVideoAsset() {
        return mContentVideoAsset;
    }

    public void setContentVideoAsset(MoviePlayerAsset asset) {
        mContentVideoAsset = asset;
    }

    public MoviePlayerAsset getCurrentMoviePlayerAsset() {
        return mCurrentMoviePlayerAsset;
    }

    public void setCurrentMoviePlayerAsset(MoviePlayerAsset asset) {
        mCurrentMoviePlayerAsset = asset;
    }

    public MoviePlayerParam getMoviePlayerParam() {
        return mMoviePlayerParam;
    }

    public void setMoviePlayerParam(MoviePlayerParam param) {
        mMoviePlayerParam = param;
    }
}
