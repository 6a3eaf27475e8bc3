package jp.co.welnono.ulizaplayer.sidemenu;

/**
 * An entry of the side menu: the name it shows, the title of the screen it opens, the name of
 * its icon and the URL of that screen.
 */
public interface SidemenuItemInterface {

    String getThumbnailAlias();

    String getDisplayName();

    String getUrl();

    String getTitle();
}
