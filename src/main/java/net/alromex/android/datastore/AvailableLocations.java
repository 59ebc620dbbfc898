/*
 * A value type describing one storage location: its Uri, intent grant flags, label texts,
 * permitted file operations and default view options. Instances come from the full constructor,
 * from a shorter one that clears both default-location flags, or from the nested builder.
 * toBuilder copies every field back into a builder, so a caller can change one field and build a
 * new instance. All fields are final. Equality and hashing look at only part of the state, so
 * locations that differ only in name, summary, flags or view options compare equal.
 */
package net.alromex.android.datastore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Objects;

import net.alromex.android.fileAccess.DirectoryViewOptions;
import net.alromex.android.fileAccess.PermittedFileOps;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.util.NoObfuscation;

public class AvailableLocations implements NoObfuscation
{
    //  Default "all in one" flags to pass by default
    public static final int defaultFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    private final Uri uri;
    private final int flags;
    private final boolean valid;
    private final String name;
    private final String summary;
    private final PermittedFileOps permit;
    private final boolean search;
    private final boolean defaultLocation;
    private final boolean defaultDownloadLocation;

    private final DirectoryViewOptions defaultViewOpt;

    /**
     * Full constructor. Its parameter order differs from the shorter constructor below, where
     * defaultViewOpt comes before search. Take care with the run of adjacent booleans when
     * switching between the two.
     */
    public AvailableLocations(Uri uri, int flags, boolean valid,
                              String name, String summary,
                              PermittedFileOps permit, boolean search,
                              boolean defaultLocation,
                              boolean defaultDownloadLocation,
                              DirectoryViewOptions defaultViewOpt)
    {
        this.uri = uri;
        this.flags = flags;
        this.valid = valid;
        this.name = name;
        this.summary = summary;
        this.permit = permit;
        this.search = search;
        this.defaultLocation = defaultLocation;
        this.defaultDownloadLocation = defaultDownloadLocation;
        this.defaultViewOpt = defaultViewOpt;
    }

    /**
     * The getClass comparison means a subclass instance never equals a plain AvailableLocations,
     * even with identical fields. flags, name, summary and defaultViewOpt are ignored, so two
     * entries that differ only in display name are equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AvailableLocations that = (AvailableLocations) o;
        return defaultLocation == that.defaultLocation &&
                defaultDownloadLocation == that.defaultDownloadLocation &&
                search == that.search &&
                Objects.equals(uri, that.uri) &&
                Objects.equals(permit, that.permit) &&
                valid == that.valid;
    }

    /**
     * Shorter form for ordinary locations. It delegates with defaultLocation and
     * defaultDownloadLocation both false.
     */
    public AvailableLocations(Uri uri, int flags,
                              boolean valid, String name,
                              String summary,
                              PermittedFileOps permit,
                              DirectoryViewOptions defaultViewOpt,
                              boolean search)
    {
        this(uri, flags, valid, name, summary, permit,
                search, false, false, defaultViewOpt);
    }

    public static AvailableLocationsBuilder builder()
    {
        return new AvailableLocationsBuilder();
    }

    public DirectoryViewOptions getDefaultViewOpt()
    {
        return defaultViewOpt;
    }

    /**
     * Resolves the stored Uri against the given Context on every call; no AndroidFile is kept in
     * this object.
     */
    public AndroidFile getFile(Context ctx)
    {
        return AndroidFile.fromUri(ctx, getUri());
    }

    public int getFlags()
    {
        return flags;
    }

    public String getName()
    {
        return name;
    }

    public PermittedFileOps getPermit()
    {
        return permit;
    }

    public String getSummary()
    {
        return summary;
    }

    public Uri getUri()
    {
        return uri;
    }

    /**
     * Hashes exactly the six fields that equals compares, which keeps the equals/hashCode
     * contract. A change to either method's field set must be mirrored in the other.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(uri, permit, defaultLocation, defaultDownloadLocation,
                search, valid);
    }

    public boolean isDefaultDownloadLocation()
    {
        return defaultDownloadLocation;
    }

    public boolean isDefaultLocation()
    {
        return defaultLocation;
    }

    public boolean isSearch()
    {
        return search;
    }

    public boolean isValid()
    {
        return valid;
    }

    /**
     * Copies all ten fields, including the ones equals ignores. Calling build() on the result
     * therefore gives an equal instance that also keeps the same name, summary and view options.
     */
    public AvailableLocations.AvailableLocationsBuilder toBuilder()
    {
        return new AvailableLocations.AvailableLocationsBuilder()
                .setUri(this.uri)
                .setFlags(this.flags)
                .setValid(this.valid)
                .setName(this.name)
                .setSummary(this.summary)
                .setPermit(this.permit)
                .setSearch(this.search)
                .setDefaultLocation(this.defaultLocation)
                .setDefaultDownloadLocation(this.defaultDownloadLocation)
                .setDefaultViewOpt(this.defaultViewOpt);
    }

    /**
     * Returns only the display name, which may be null, instead of the full field dump the builder
     * prints.
     */
    @Override
    public String toString()
    {
        return name;
    }


    /**
     * Mutable holder for the constructor arguments. Every setter returns this for chaining. Fields
     * that are never set keep Java defaults (null, 0 or false) when build() runs.
     */
    public static class AvailableLocationsBuilder
    {
        private Uri uri;
        private int flags;
        private boolean valid;
        private String name;
        private String summary;
        private PermittedFileOps permit;
        private boolean search;
        private boolean defaultLocation;
        private boolean defaultDownloadLocation;
        private DirectoryViewOptions defaultViewOpt;

        /**
         * Package-private, so callers outside this package get a builder only through
         * AvailableLocations.builder() or toBuilder().
         */
        AvailableLocationsBuilder()
        {
        }

        /**
         * Passes the fields in the full constructor's order. Each call creates a new instance, so
         * one builder can produce several locations.
         */
        public AvailableLocations build()
        {
            return new AvailableLocations(this.uri, this.flags, this.valid, this.name, this.summary,
                    this.permit, this.search, this.defaultLocation, this.defaultDownloadLocation, this.defaultViewOpt);
        }

        public AvailableLocations.AvailableLocationsBuilder setDefaultDownloadLocation(boolean defaultDownloadLocation)
        {
            this.defaultDownloadLocation = defaultDownloadLocation;
            return this;
        }

        public AvailableLocations.AvailableLocationsBuilder setDefaultLocation(boolean defaultLocation)
        {
            this.defaultLocation = defaultLocation;
            return this;
        }

        public AvailableLocations.AvailableLocationsBuilder setDefaultViewOpt(DirectoryViewOptions defaultViewOpt)
        {
            this.defaultViewOpt = defaultViewOpt;
            return this;
        }

        public AvailableLocations.AvailableLocationsBuilder setFlags(int flags)
        {
            this.flags = flags;
            return this;
        }

        public AvailableLocations.AvailableLocationsBuilder setName(String name)
        {
            this.name = name;
            return this;
        }

        public AvailableLocations.AvailableLocationsBuilder setPermit(PermittedFileOps permit)
        {
            this.permit = permit;
            return this;
        }

        public AvailableLocations.AvailableLocationsBuilder setSearch(boolean search)
        {
            this.search = search;
            return this;
        }

        public AvailableLocations.AvailableLocationsBuilder setSummary(String summary)
        {
            this.summary = summary;
            return this;
        }

        public AvailableLocations.AvailableLocationsBuilder setUri(Uri uri)
        {
            this.uri = uri;
            return this;
        }

        public AvailableLocations.AvailableLocationsBuilder setValid(boolean valid)
        {
            this.valid = valid;
            return this;
        }

        @Override
        public String toString()
        {
            return "AvailableLocations.AvailableLocationsBuilder(uri=" + this.uri + ", flags=" + this.flags + ", valid=" + this.valid + ", name=" + this.name + ", summary=" + this.summary + ", permit=" + this.permit + ", search=" + this.search + ", defaultLocation=" + this.defaultLocation + ", defaultDownloadLocation=" + this.defaultDownloadLocation + ", defaultViewOpt=" + this.defaultViewOpt + ")";
        }
    }
}
