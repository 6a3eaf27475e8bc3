/*
 * Builds a list of player parameters from a JSON array of playlist items, each with an index, an
 * optional playback rate and a URL, and answers position queries over the built list.
 * buildFromJson checks every item and returns null if any item is invalid or the JSON cannot be
 * parsed, so callers get either a fully valid list or none at all. getFirstIndex and getNextIndex
 * work on list positions, not on the items' index values. checkDuplicateIndex compares only
 * neighbouring items, so it finds every duplicate only after the list is sorted with
 * IndexComparator.
 */
package jp.co.welnono.ulizaplayer.media;

import android.net.Uri;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;

import jp.co.welnono.ulizaplayer.AppStartParam;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マルチバリアントプレイリストファイル(VariantPlaylistファイル) にて使用されるリスト.
 */
@SuppressWarnings("serial")
public class VariantPlaylist extends ArrayList<MoviePlayerParam>
{

    /** 本クラスのタグ名. */
    private static final String TAG = VariantPlaylist.class.getSimpleName();

    /** 対応するJSONのインデックス.*/
    private static final String KEY_INDEX = "index";
    /** 対応するJSONのコンテンツURL.*/
    private static final String KEY_CONTENTS_URL = "url";
    /** 対応するJSONの再生速度.*/
    private static final String KEY_PLAYBACK_RATE = "playbackrate";

    /** コンテンツの見つからない再生インデックス. */
    public static final int FIRST_INDEX_NOT_FOUND = -1;

    /** コンテンツ再生インデックス最小値. */
    public static final int MIN_INDEX_VALUE = 0;

    /** 通常再生とみなす再生速度. */
    public static final Double FIRST_INDEX_KEYVALUE = 1.0;

    /** 許可する再生速度最小値. */
    public static final Double MIN_PLAYBACKRATE_VALUE = 0.1;

    // -------------------------------------------------------------
    /**
     * VariantPlaylist クラスのビルダー作成.<br>
     * JSONより再構築する
     * @param json プレイリストのJSON配列文字列.
     * @return 成功時はVariantPlaylistクラスインスタンス. 失敗時はnull.
     */
    public static VariantPlaylist buildFromJson(final String json)
    {
        VariantPlaylist playlist = new VariantPlaylist();
        boolean result = true;

        if (TextUtils.isEmpty(json))
        {
            return null;
        }
        try
        {
            JSONArray videos = new JSONArray(json);
            // An empty array "[]" skips the loop and returns an empty, non-null list.
            for (int idx = 0; idx < videos.length(); idx++)
            {
                JSONObject param = videos.getJSONObject(idx);

                int index = FIRST_INDEX_NOT_FOUND;
                double playbackrate = FIRST_INDEX_KEYVALUE; // 省略時の初期値
                String streamingUrl = null;

                // indexデータ取得
                if (param.has(KEY_INDEX))
                {
                    Object indexObj = param.get(KEY_INDEX);
                    Log.d(TAG, "indexObj.getClass()=" + indexObj.getClass());
                    // Only an Integer value is accepted; a fractional or quoted value leaves index
                    // at -1, which the check below rejects.
                    if (indexObj instanceof Integer)
                    {
                        index = (Integer) indexObj;
                    }
                }
                // A missing or negative index fails the whole playlist: break ends the loop and
                // the false result makes the method return null.
                if (index < MIN_INDEX_VALUE)
                {
                    Log.d(TAG, "invalid index=" + index);
                    result = false;
                    break;
                }

                // playbackrateデータ取得
                if (param.has(KEY_PLAYBACK_RATE))
                {
                    // getDouble throws JSONException for a non-numeric value, which is caught
                    // below. Rounding up to two decimals before truncating to one keeps binary
                    // error from lowering the rate: 0.3 is stored as 0.2999…, becomes 0.30 and
                    // then 0.3, while 1.75 becomes 1.7.
                    BigDecimal rate = new BigDecimal(param.getDouble(KEY_PLAYBACK_RATE));
                    rate = rate.setScale(2, BigDecimal.ROUND_CEILING);
                    rate = rate.setScale(1, BigDecimal.ROUND_DOWN);
                    playbackrate = rate.doubleValue();

                    // Rates that end up under 0.1 are rejected; for example 0.09 rounds to 0.09
                    // and then truncates to 0.0.
                    if (MIN_PLAYBACKRATE_VALUE.compareTo(playbackrate) > 0)
                    {
                        Log.d(TAG, "Invalid Value Playbackrate=" + playbackrate);
                        result = false;
                        break;
                    }
                }

                // urlデータ取得
                if (param.has(KEY_CONTENTS_URL))
                {
                    Object url = param.get(KEY_CONTENTS_URL);
                    Log.d(TAG, "urlObj.getClass()=" + url.getClass());
                    // A non-string URL leaves streamingUrl null, so the item is rejected at the
                    // empty check below.
                    if (url instanceof String)
                    {
                        streamingUrl = (String) url;
                    }

                    if (!TextUtils.isEmpty(streamingUrl))
                    {
                        // The item's URL is read as app start parameters. The JSON index and rate
                        // then override the matching fields, and the item is marked as a non-local
                        // playlist entry.
                        AppStartParam appStartParam = AppStartParam.fromUri(Uri.parse(streamingUrl));
                        appStartParam.clearPanoramaParam();// プレイリストのアイテムではパノラマパラメータ無効
                        MoviePlayerParam.Builder builder
                                = MoviePlayerParam.Builder.builderFromAppStartParam(appStartParam);
                        builder.setIndex(index);
                        builder.setIsPlayList(true);
                        builder.setIsLocalMedia(false);
                        builder.setSpeed(playbackrate);
                        playlist.add(builder.build());
                    }
                }
                // A missing, non-string or empty URL fails the whole playlist.
                if (TextUtils.isEmpty(streamingUrl))
                {
                    Log.d(TAG, "invalid url.");
                    result = false;
                    break;
                }

                Log.d(TAG, "index=" + index);
                Log.d(TAG, "playbackrate=" + playbackrate);
                Log.d(TAG, "url=" + streamingUrl);
            }
        }
        catch (JSONException e)
        {
            Log.d(TAG, "JSONException=" + e);
            result = false;
        }

        // Any items added before a failure are discarded along with the list.
        if (!result)
        {
            playlist = null;
        }
        return playlist;
    }

    // -------------------------------------------------------------
    /**
     * 先頭のキーに使うインデックス値を取得する. indexの値ではない.<br>
     * 通常再生速度「1」が見つかった最小のインデックスを先頭とする. <br>
     * @return 見つかった場合はリストのインデックス.<br>
     *          見つからない場合は FIRST_INDEX_NOT_FOUND.
     */
    public int getFirstIndex()
    {
        // Returns the position of the first item whose speed is exactly 1.0; speeds [0.5, 1.0,
        // 2.0] give 1, and an empty list or one with no 1.0 gives -1.
        int resultIndex = MIN_INDEX_VALUE;

        int i;
        for (i = 0; i < this.size(); i++)
        {
            Double speedValue = this.get(i).getSpeed();
            if (speedValue.compareTo(FIRST_INDEX_KEYVALUE) == 0)
            { // 通常再生速度1を見つけたら
                resultIndex = i;
                break;
            }
        }
        // The counter reaches size only when the loop ended without a break, meaning no 1.0 speed
        // was found.
        if (this.size() <= i)
        {
            resultIndex = FIRST_INDEX_NOT_FOUND;
        }

        Log.d(TAG, "getFirstIndex() resultIndex=" + resultIndex);
        return resultIndex;
    }

    // -------------------------------------------------------------
    /**
     * 現在のインデックスが最後であった場合、<br>
     * 先頭(MIN_INDEX_VALUE)を返却する. <br>
     * @param currentIndex 現在の再生インデックス.
     * @return 可能な再生プレイリストのインデックス.
     */
    public int getNextIndex(final int currentIndex)
    {

        // Only a result exactly equal to size wraps to 0: with size 3, position 2 gives 0 and
        // position 0 gives 1.
        int resultIndex = currentIndex + 1;

        if (this.size() == resultIndex)
        { // 現在のインデックスが最後であった場合
            resultIndex = MIN_INDEX_VALUE;
        }

        return resultIndex;
    }

    // -------------------------------------------------------------
    /**
     * (再生速度)プレイリストかの判別.
     * <p> 通常再生以外の要素が一つでもあるかの判別.
     * @return true 通常再生以外の要素あり false 要素はすべて通常再生
     */
    public boolean isPlaybackrateList()
    {
        // Starts true and is cleared only when the loop runs to the end without meeting a speed
        // other than 1.0, so an empty list gives false.
        boolean result = true;
        int i;
        for (i = 0; i < this.size(); i++)
        {
            Double speedValue = this.get(i).getSpeed();
            if (speedValue.compareTo(FIRST_INDEX_KEYVALUE) != 0)
            { // 通常再生以外が見つかったら
                break;
            }
        }
        if (this.size() <= i)
        { // 要素はすべて通常再生
            result = false;
        }

        Log.d(TAG,"isPlaybackrateList() result=" + result);
        return result;
    }

    // -------------------------------------------------------------
    /**
     * インデックスの値の重複チェック. 隣り合う要素同士を比較する.
     * @return true 重複なし false 重複あり
     */
    public boolean checkDuplicateIndex()
    {
        boolean result = true;

        // The starting value is never compared, because the i != 0 guard skips the first element.
        int oldIndex = 0;

        for (int i = 0; i < this.size(); i++)
        {
            int newIndex = this.get(i).getIndex();

            // Indexes [0, 2, 2] fail at i = 2, while [2, 0, 2] pass because the equal values are
            // not adjacent.
            if (i != 0 && (newIndex == oldIndex))
            {
                Log.d(TAG, "checkDuplicateIndex() Duplicate index.");
                result = false;
                break;
            }
            oldIndex = newIndex;
            Log.d(TAG, "checkDuplicateIndex() i=" + i + ", index=" + newIndex);
        }

        return result;
    }

    /** VariantPlaylistのindexデータ昇順ソート比較クラス.*/
    public static class IndexComparator implements  Comparator<MoviePlayerParam>
    {
        @Override
        public int compare(final MoviePlayerParam lhs, final MoviePlayerParam rhs)
        {
            Log.enter(TAG, "compare", "");
            // Integer.compare orders by ascending index without the overflow that subtracting the
            // two values could cause.
            return Integer.compare(lhs.getIndex(), rhs.getIndex());
        }
    }

    /** VariantPlaylistのplaybackrateデータ昇順ソート比較クラス.*/
    public static class PlaybackrateComparator implements  Comparator<MoviePlayerParam>
    {
        @Override
        public int compare(final MoviePlayerParam lhs, final MoviePlayerParam rhs)
        {
            Log.enter(TAG, "compare", "");
            // Orders items by ascending speed, using Double.compare's total ordering of doubles.
            return Double.compare(lhs.getSpeed(), rhs.getSpeed());
        }
    }
}
