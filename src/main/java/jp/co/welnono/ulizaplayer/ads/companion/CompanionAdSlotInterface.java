package jp.co.welnono.ulizaplayer.ads.companion;

import java.util.List;

import jp.co.welnono.videoads.Companion;

/**
 * A place that can show companion banners.
 */
public interface CompanionAdSlotInterface {

    boolean canPlay();

    /** The resource the slot would show; null when it shows none of them. */
    Companion.Resource preferResource(List<Companion.Resource> resources);

    /** @return 0 when shown */
    int play(Companion companion, byte[] data);

    void clear();
}
