/*
 * Declares the content URIs and column projections that clients use to reach the tables behind one
 * provider authority. Each nested class pairs one path segment under that authority with the
 * column names a query on it expects. Because every URI string is built in a static initializer,
 * all of them are fixed together the first time any field of this class is touched.
 */
package net.alromex.android.content;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;

import access.AccessChecker;
import net.alromex.android.AlroMex;

public final class SgfContract
{
    /**
     * The authority is resolved when the class is initialised, so the application context from
     * AlroMex must already be available on first access to any field here.
     */
    public static final String AUTHORITY
            = AccessChecker.getInstance(AlroMex.getContext()).getAuthority();
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public static class LevelsContract
    {
        /**
         * Path segment "levels". PROJECTION gives the column order a cursor built from it will
         * have, with _ID first, as in every projection declared here.
         */
        public static final Uri CONTENT_URI
                = Uri.parse("content://" + AUTHORITY + "/" + "levels");
        public static final String[] PROJECTION = new String[]
                {BaseColumns._ID, "lvlcoll", "level", "spec", "state", "levelicon", "leveldesc"};
    }

    public static class LevelCollectionsContract
    {
        public static final Uri CONTENT_URI
                = Uri.parse("content://" + AUTHORITY + "/" + "levelCollections");
        public static final String[] PROJECTION = new String[]
                {BaseColumns._ID, "collid", "visibility", "collicon", "colldesc", "levelsmax"};
    }

    public static class GamesContract
    {
        public static final Uri CONTENT_URI
                = Uri.parse("content://" + AUTHORITY + "/" + "games");
        public static final String[] PROJECTION = new String[]
                {BaseColumns._ID, "guid", "updated"};
    }

    /**
     * Only a URI is declared for the gameSGF path. Unlike the other nested contracts, it has no
     * PROJECTION array.
     */
    public static class GameSgfContract
    {
        public static final Uri CONTENT_URI
                = Uri.parse("content://" + AUTHORITY + "/" + "gameSGF");
    }

    public static class TsumegoCollectionsContract
    {
        public static final Uri CONTENT_URI
                = Uri.parse("content://" + AUTHORITY + "/" + "tsumegoCollections");
        public static final String[] PROJECTION = new String[]
                {BaseColumns._ID,
                        "collection_source",
                        "internal_id",
                        "name",
                        "details",
                        "longinfo",
                        "category",
                        "state_dir",
                        "asset_dir",
                        "current",
                        "rotation",
                        "show_order",
                        "rotate",
                        "swap_color",
                        "swap_color_text",
                        "size",
                        "visited",
                        "solved",
                        "server_id",
                        "server_version"};
    }

    /**
     * Implementing OpenableColumns exposes DISPLAY_NAME and SIZE as constants of this class. The
     * projection includes those two standard names next to the tsumego-specific columns, so rows
     * carry the usual openable-file metadata.
     */
    public static class TsumegosContract implements OpenableColumns
    {
        public static final Uri CONTENT_URI
                = Uri.parse("content://" + AUTHORITY + "/" + "tsumegos");
        public static final String[] PROJECTION = new String[]
                {BaseColumns._ID,
                        "collection_id",
                        "name",
                        OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE,
                        "visited",
                        "solved",
                        "solved_hints",
                        "last_visit"};
    }
}
