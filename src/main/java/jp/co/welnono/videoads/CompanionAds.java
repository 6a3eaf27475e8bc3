package jp.co.welnono.videoads;

import java.util.ArrayList;
import java.util.List;

/**
 * The companion banners of an ad.
 */
public class CompanionAds {

    final List<Companion> companions = new ArrayList<>();

    public List<Companion> getCompanionList() {
        return companions;
    }
}
