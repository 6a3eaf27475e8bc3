package jp.co.welnono.ulizaplayer;

/**
 * A screen that handles the back key itself before the activity does.
 */
public interface BackActionInterface {

    boolean canBack();

    void doBack();
}
