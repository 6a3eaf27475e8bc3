/*
 * Downloads a WebVTT file from a URL and turns it into a WebVttSubtitle. The header is checked
 * first, then cues are read one at a time through a reused cue builder; a cue is dropped if it
 * starts before the last kept cue or has no positive duration, and each kept cue gets its list
 * position as index. Regions gathered by the cue parser are attached to the result. Connection
 * errors give null, while read errors in the stream parse become ParserException.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import jp.co.welnono.ulizaplayer.subtitle.ISubtitle;
import jp.co.welnono.ulizaplayer.subtitle.ISubtitleParser;
import jp.co.welnono.ulizaplayer.subtitle.ParserException;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Parser for WebVTT subtitles.
 */
public final class WebVttSubtitleParser implements ISubtitleParser
{

    private static final String TAG = WebVttSubtitleParser.class.getSimpleName();

    private final WebVttCueParser mCueParser;
    private final WebVttCue.Builder mCueBuilder;

    public WebVttSubtitleParser()
    {
        mCueParser = new WebVttCueParser();
        mCueBuilder = new WebVttCue.Builder();
    }

    /**
     * Returns null when opening or reading the URL throws IOException; the stream is closed either
     * way and close errors are ignored.
     */
    public ISubtitle parse(String subtitleURL) throws ParserException
    {
        Log.v(TAG, "parse");
        ISubtitle subtitle = null;
        InputStream in = null;
        try
        {
            URL url = new URL(subtitleURL);
            URLConnection con = url.openConnection();
            in = con.getInputStream();
            subtitle = parse(in);

        } catch (IOException e)
        {
            Log.e(TAG, e.getMessage());
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (Exception ex)
                {
                }
            }
        }
        return subtitle;
    }

    @Override
    public ISubtitle parse(InputStream in) throws ParserException
    {
        Log.v(TAG, "parse");
        // The builder is shared between calls, so it is cleared before reading a new stream.
        mCueBuilder.reset();
        long lastStartTimeUs = 0;
        InputStreamReader input = new InputStreamReader(in);
        BufferedReader dataInput = new BufferedReader(input);
        try
        {
            WebVttParserUtil.validateWebVttHeaderLine(dataInput);
            ArrayList<WebVttCue> subtitles = new ArrayList<WebVttCue>();
            while (mCueParser.parseNextValidCue(dataInput, mCueBuilder))
            {
                WebVttCue cue = mCueBuilder.build();
                // Starts of 1000 then 500 drop the second cue; a cue starting and ending at 2000
                // is dropped too.
                if (!(cue.startTime < lastStartTimeUs || cue.endTime <= cue.startTime))
                {
                    lastStartTimeUs = cue.startTime;
                    subtitles.add(cue);

                    // The index equals the cue's position in the list, so it can address the list
                    // directly.
                    cue.index = subtitles.size() - 1;
                    mCueBuilder.reset();
                }
            }
            WebVttRegionParser regionParser = mCueParser.getRegionParser();
            WebVttSubtitle subtitle = new WebVttSubtitle(subtitles);
            subtitle.setRegions(regionParser.getRegions());
            return subtitle;
        } catch (IOException ex)
        {
            throw new ParserException(ex.getMessage());
        }
    }

}
