/*
 * Exposes a single SQLite table, movie, through a content provider, routing collection URIs and
 * numeric single-row URIs with a static UriMatcher that onCreate fills. The database file is
 * opened lazily under the app's save path the first time any operation needs it. Delete first
 * snapshots each matching row's file names and download ids, removes the related files, folders,
 * DRM key and DownloadManager entries, and only then deletes the rows. Insert, update and delete
 * notify observers, and query registers its cursor on the requested URI so those notifications
 * reach it.
 */
package jp.co.welnono.ulizaplayer;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * コンテンツプロバイダ
 */
public class PlayerProvider extends ContentProvider {

    /** ログタグ */
    private static final String TAG = PlayerProvider.class.getSimpleName();

    /** movie */
    private static final int MATCH_MOVIE = 1;
    /** movie/# */
    private static final int MATCH_MOVIE_ID = 2;

    /** UriMatcher */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /** 基底コンテントURI */
    private Uri contentUri = null;
    /** ヘルパー */
    private PlayerOpenHelper openHelper;

    /**
     * Patterns are registered only when both the authority and the base content URI resolve;
     * returning false leaves the matcher without them, so every later call falls to the default
     * branch and throws IllegalArgumentException.
     */
    @Override
    public boolean onCreate() {
        boolean bResult = false;
		
        String authority = PlayerContract.getAuthority(getContext());
		
        if (TextUtils.isEmpty(authority)) {
            Log.e(TAG, "Could not initialize PlayerProvider because authority is empty");

        } else {
            contentUri = PlayerContract.getContentUri(getContext());
			
            if(contentUri == null) {
                Log.e(TAG, "Could not initialize PlayerProvider because contentUri is empty");
				
            }else {
                // The collection pattern covers the whole table; the "/#" pattern accepts only a
                // numeric final segment, which update, delete and query read back as the _id.
                URI_MATCHER.addURI(authority, PlayerContract.PATH_MOVIE, MATCH_MOVIE);
                URI_MATCHER.addURI(authority, PlayerContract.PATH_MOVIE + "/#", MATCH_MOVIE_ID);

                bResult = true;

                if (BuildConfig.DEBUG) Log.d(TAG, "PlayerProvider was initialized successfully: authority=" + authority + "contentUri=" + contentUri.toString());
            }
        }

        return bResult;
    }

    /**
     * SQLiteOpenHelperを返す
     * @return PlayerOpenHelper
     */
    protected synchronized SQLiteOpenHelper getOpenHelper() {
        if (openHelper != null) {
            return openHelper;
        }

        AppSettings.createInstance(getContext(), false);

        String filepath = AppSettings.getSavePath() + "/player.db";

        File dbFile = new File(filepath);
        File dbDir = dbFile.getParentFile();
        if (!dbDir.exists()) {
            dbDir.mkdirs();
        }

        // The full path is passed as the database name, so the file lives under the save path
        // rather than the context's default database directory.
        openHelper = new PlayerOpenHelper(getContext(), filepath);

        return openHelper;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        Log.enter(TAG, "insert", "url=" + url);

        Uri contentUri = this.contentUri;

        String table = null;
        Uri resultUri = null;

        ContentValues values = null;

        switch (URI_MATCHER.match(url)) {
            case MATCH_MOVIE:
                table = "movie";

                if(initialValues != null) {
                    values = new ContentValues(initialValues);

                } else {
                    values = new ContentValues();
                }

                // insertOrThrow raises SQLException when a constraint fails, for example a missing
                // or duplicate videoid, since that column is UNIQUE NOT NULL.
                long rowId = getOpenHelper().getWritableDatabase().insertOrThrow(table, "NULL", values);

                // The new row id is appended to the base URI, e.g. row 5 gives base/5, and that
                // URI is both the result and the one notified.
                resultUri = ContentUris.withAppendedId(contentUri, rowId);

                getContext().getContentResolver().notifyChange(resultUri, null);

                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        return resultUri;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        Log.enter(TAG, "update", "url=" + url);

        String table = null;

        switch (URI_MATCHER.match(url)) {
            case MATCH_MOVIE_ID:
                {
                    table = "movie";

                    // Index 1 is the segment after the movie path, e.g. ".../movie/7" yields "7".
                    String idString = url.getPathSegments().get(1);

                    where = "_id=" + idString
                                    + (TextUtils.isEmpty(where)? "" : " AND (" + where + ")");
                }
                break;

            case MATCH_MOVIE:
                table = "movie";
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        int count = getOpenHelper().getWritableDatabase().update(table, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(url, null);

        return count;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        Log.enter(TAG, "delete", "url=" + url);

        int count = 0;

        switch (URI_MATCHER.match(url)) {
            case MATCH_MOVIE_ID:
                {
                    String idString = url.getPathSegments().get(1);
                    where = "_id=" + idString
                            + (TextUtils.isEmpty(where)? "" : " AND (" + where + ")");
                }

                // IDで絞り込んだ条件でMATCH_MOVIEの削除処理へ続く

            case MATCH_MOVIE:
                count = deleteMovies(where, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        getContext().getContentResolver().notifyChange(url, null);

        return count;
    }

    /**
     * Snapshot of one row's file names and download ids, taken before the row is deleted; a
     * download id of 0 means no DownloadManager entry is removed.
     */
    private class DeleteMovieItem {
    	public String videoid = null;
    	public long thumbnailDownloadId = 0;
    	public long movieDownloadId = 0;
    	public String jsonfilename;
    	public String thumbnailFileName;
    	public String movieFileName;
    }
    
    /**
     * データ削除の為に対象ムービー情報の取得とコンテンツの削除を行う
     * @param where
     * @param whereArgs
     * @return
     */
    private int deleteMovies(String where, String[] whereArgs) {
        Log.enter(TAG, "deleteMovies", "");

        SQLiteDatabase db = getOpenHelper().getWritableDatabase();

        String[] cols = { "videoid", "thumbnail_download_id", "thumbnail_file_name", "movie_download_id", "movie_file_name" };

        Cursor c = db.query("movie", cols, where, whereArgs, null, null, null);

        ArrayList<DeleteMovieItem> deleteMovieList = new ArrayList<DeleteMovieItem>(c.getCount());
        
        if (c.moveToFirst()) {
            do {
            	DeleteMovieItem item = new DeleteMovieItem();
                item.videoid = c.getString(c.getColumnIndex("videoid"));
                item.thumbnailDownloadId = c.getLong(c.getColumnIndex("thumbnail_download_id"));
                item.thumbnailFileName = c.getString(c.getColumnIndex("thumbnail_file_name"));
                item.movieDownloadId = c.getLong(c.getColumnIndex("movie_download_id"));
                item.movieFileName = c.getString(c.getColumnIndex("movie_file_name"));
                // The metadata file name is the videoid plus ".j", e.g. "abc" becomes "abc.j",
                // looked up in the private save path.
                item.jsonfilename = c.getString(c.getColumnIndex("videoid")) + ".j";
                
                deleteMovieList.add(item);
            } while (c.moveToNext());
        }

        c.close();
        
        deleteMovieItems(deleteMovieList);
        
        // Uses the same where and whereArgs as the snapshot query, so the deleted rows match the
        // cleaned-up items.
        return db.delete("movie", where, whereArgs);
    }

    /**
     * Each item runs in its own try, so an exception on one item, including IOException from the
     * canonical-path checks, is logged and the loop moves on. Order per item: thumbnail, metadata
     * file, thumbnail download, movie content, per-video folder, movie download.
     */
    private void deleteMovieItems(ArrayList<DeleteMovieItem> itemList) {
        Log.enter(TAG, "deleteMovieItems", "");

        File baseDirectory = new File(AppSettings.getSavePath());
        File basePrivateDirectory = new File(AppSettings.getPrivateSavePath());
        
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        ArrayList<String> videoIdList = new ArrayList<String>(itemList.size());
        
        for(DeleteMovieItem item : itemList) {
            try {
            	if(!TextUtils.isEmpty(item.videoid)) {
            		videoIdList.add(item.videoid);	
            	}

            	if (!TextUtils.isEmpty(item.thumbnailFileName)) {
            		File file = new File(baseDirectory, item.thumbnailFileName);

                    // Only names that resolve under the base directory are deleted, so a name such
                    // as "../x" is skipped; a failed delete is retried at exit.
                    if (isInsideDirectory(baseDirectory, file) && !file.delete()) {
                        file.deleteOnExit();
                    }
            	}

            	if (!TextUtils.isEmpty(item.jsonfilename)) {
            		File file = new File(basePrivateDirectory, item.jsonfilename);

                    if (isInsideDirectory(basePrivateDirectory, file) && !file.delete()) {
                        file.deleteOnExit();
                    }
            	}

            	if (item.thumbnailDownloadId > 0) {
                    manager.remove(item.thumbnailDownloadId);
            	}

            	if(!TextUtils.isEmpty(item.movieFileName)
            			&& isInsideDirectory(baseDirectory, new File(baseDirectory, item.movieFileName))) {
            		File file = new File(baseDirectory, item.movieFileName);

            		Log.d(TAG, "Removing " + item.movieFileName);
            		
                    // The suffix test is case-insensitive, so "Video.MPD" also matches. The DRM
                    // key is released before the files go when DASH playback is supported.
                    if( item.movieFileName.toLowerCase().endsWith(".mpd")) {
                        if( AppOption.isDashPlaybackSupported() ) {
                            DashDrmLicenseLoader.removeKeyForContent(file.getAbsolutePath());
                        }

                        File folder = file.getParentFile();
                        // If the manifest sits directly in the base directory, its parent is the
                        // base itself, which fails the prefix check, so the whole save path is
                        // never wiped this way.
                        if (isInsideDirectory(baseDirectory, folder)) {
                            Log.d(TAG, "Removing " + folder.getAbsolutePath());
                            deleteRecursive(folder);
                        }
                    }else if( item.movieFileName.toLowerCase().endsWith(".m3u8")) {
                        File folder = file.getParentFile();
                        if (isInsideDirectory(baseDirectory, folder)) {
                            Log.d(TAG, "Removing " + folder.getAbsolutePath());
                            deleteRecursive(folder);
                        }
                    }
                    else{
                        // Other movie names are removed as a single file.
                        if (!file.delete()) {
                            file.deleteOnExit();
                        }
                    }

					// Sent for every movie name that passed the directory check, carrying its
					// absolute path, whether or not the delete succeeded.
					Intent broadcastIntent = new Intent("jp.co.welnono.ulizaplayer.action.DOWNLOAD_CONTENT_REMOVED");
					broadcastIntent.putExtra("_file_path", file.getAbsolutePath());
					getContext().sendBroadcast(broadcastIntent);
            	}

            	if (!TextUtils.isEmpty(item.videoid)) {
                    // A folder named after the videoid under the base directory is removed
                    // recursively when it exists.
                    String prefix = baseDirectory + "/" + item.videoid + "/";
                    File versionDir = new File(prefix);

                    if (versionDir != null && versionDir.exists() && isInsideDirectory(baseDirectory, versionDir)) {
                        deleteRecursive(versionDir);
                    }
                }

                // The movie's DownloadManager entry is removed only after its files.
                if (item.movieDownloadId > 0) {
                    manager.remove(item.movieDownloadId);
                }

            } catch (Exception e) {
                Log.e(TAG, "can't delete: videoid=" + item.videoid + ", json=" + item.jsonfilename + ", thumbnail=" + item.thumbnailFileName + ", movie=" + item.movieFileName);
            }
        }
        
    }
    
    /**
     * ファイルが基底ディレクトリの配下にあるかを返す
     * @param base
     * @param file
     * @return
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        if (file == null) {
            return false;
        }
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * ディレクトリ以下の全てのファイルを削除する
     * @param fileOrDirectory
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
    
    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
    	Log.enter(TAG, "query", "");

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(url)) {
            case MATCH_MOVIE:
                qb.setTables("movie");
                break;

            case MATCH_MOVIE_ID:
                qb.setTables("movie");
                qb.appendWhere("_id=" + url.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        String orderBy;

        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id DESC";

        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        Cursor c = qb.query(db, projectionIn, selection, selectionArgs, null, null, orderBy);
        // Registers the cursor for change notifications on the requested URI.
        c.setNotificationUri(getContext().getContentResolver(), url);

        return c;
    }

    @Override
    public String getType(Uri url) {
    	Log.enter(TAG, "getType", "");

        String s = null;

        switch (URI_MATCHER.match(url)) {
            case MATCH_MOVIE:
                s = "vnd.android.cursor.dir/vnd.uliza.wvplayer.movie";
                break;

            case MATCH_MOVIE_ID:
                s = "vnd.android.cursor.item/vnd.uliza.wvplayer.movie";
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        return s;
    }

    /**
     * 　プレイヤー用のSQLiteOpenHelper
     */
    private class PlayerOpenHelper extends SQLiteOpenHelper {
        /**
         * バージョン
         */
        private static final int DB_VERSION = 2;

        /**ストレージ上にDBファイルを作る場合のファイル名 */
        private static final String DB_NAME = "player.db";

        /**
         * Opens DB_NAME in the context's default database location.
         */
        public PlayerOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        public PlayerOpenHelper(Context context, String path) {
            super(context, path, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	Log.enter(TAG, "onCreate", "");

            db.execSQL( "CREATE TABLE " + "movie" + "("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "register_date" + " INTEGER DEFAULT 0,"
                    + "videoid" + " TEXT UNIQUE NOT NULL,"
                    + "title" + " TEXT,"
                    + "description" + " TEXT,"
                    + "duration" + " INTEGER DEFAULT 0,"
                    + "size" + " INTEGER DEFAULT 0,"
                    + "thumbnail_download_id" + " INTEGER DEFAULT 0,"
                    + "thumbnail_src_url" + " TEXT,"
                    + "thumbnail_file_name" + " TEXT,"
                    + "movie_download_id" + " INTEGER DEFAULT 0,"
                    + "movie_src_url" + " TEXT,"
                    + "movie_file_name" + " TEXT,"
                    + "movie_byte_total" + " INTEGER DEFAULT 0,"
                    + "movie_byte_downloaded" + " INTEGER DEFAULT 0,"
                    + "movie_file_total" + " INTEGER DEFAULT 0,"
                    + "movie_file_downloaded" + " INTEGER DEFAULT 0,"
                    + "movie_duration_unit" + " TEXT,"
                    + "download_status" + " INTEGER DEFAULT 0"
                    + ")"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.enter(TAG, "onUpgrade", "");

            db.execSQL("ALTER TABLE " + "movie" + " ADD COLUMN "
                    + "movie_file_downloaded" + " INTEGER DEFAULT 0"
            );

            db.execSQL("ALTER TABLE " + "movie" + " ADD COLUMN "
                    + "movie_file_total" + " INTEGER DEFAULT 0"
            );

            db.execSQL("ALTER TABLE " + "movie" + " ADD COLUMN "
                    + "movie_duration_unit" + " TEXT"
            );
        }
    }
}
