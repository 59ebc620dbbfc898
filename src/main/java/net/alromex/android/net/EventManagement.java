/*
 * Records app statistics and a usage history, both kept as JSON files in a "stat" folder under the
 * app's files directory. The log and submit methods stamp each event with a time and hand it to a
 * background task, saveStat, which appends it to a cache held in memory and mirrored in stats.log.
 * The cache is uploaded through ApiService.uploadStats once it holds more than 30 events, or, when
 * an activity pauses, once it holds at least 3. Separately, an "Ai" entry in usage.log counts the
 * days the app is used, and canShowAd decides from a copy of that entry whether an ad may be
 * shown. All the state is static and guarded by lock. ensureLoaded lazily reads both files, so
 * every path that touches cache or usageTrack calls it first.
 */
package net.alromex.android.net;

import android.app.Activity;
import android.text.TextUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import access.AccessChecker;

import net.alromex.android.AlroMex;
import net.alromex.android.util.TaskRunner;
import net.alromex.protocols.json.StatisticsData;
import net.alromex.util.GsonHelpers;
import net.alromex.util.NoObfuscation;

public class EventManagement {

    /**
     * This guards cache, usageTrack and the writes to both files; all of them are shared between
     * background tasks.
     */
    static final Object lock = new Object();
    static File usageFile;
    static UseTrack usageTrack;
    /**
     * A copy of usageTrack.usage that trackUsageIfDue and canShowAd read without taking the lock.
     * It stays null until the usage file has been loaded or saved once, and until then canShowAd
     * returns false.
     */
    static Map<String, UseTrackData> usageSnapshot;

    /**
     * This runs on a background task. On first use it creates the "Ai" entry with useStart set to
     * now. A null counter is treated as 0, so the first call stores 1, and saveUsage then
     * refreshes the snapshot.
     */
    private static void recordUsage(long now) {
        ensureLoaded();
        UseTrackData trension = usageTrack.usage.get("Ai");
        if (trension == null) {
            trension = new UseTrackData(now);
            usageTrack.usage.put("Ai", trension);
        }
        trension.lastUse = now;
        trension.useCounter = (trension.useCounter != null ? trension.useCounter + 1 : 1);
        try {
            saveUsage();
        } catch (IOException ex) {
            AlroMex.reportException(ex);
        }
    }

    /**
     * This uses the snapshot so the check costs no file access. For example, if lastUse was 10:00
     * yesterday, a call at 09:00 today returns early, while a call at 10:01 schedules a record. A
     * null snapshot or missing entry always schedules a record, and that record is what loads the
     * file.
     */
    public static void trackUsageIfDue() {
        long now = System.currentTimeMillis();
        if (usageSnapshot != null) {
            UseTrackData trension = usageSnapshot.get("Ai");
            if (trension != null) {
                if (trension.lastUse != null) {
                    // usage is recorded at most once a day
                    if (trension.lastUse + 24 * 3600 * 1000L > now)
                        return;
                }
            }
        }
        TaskRunner.runInBackground(() -> recordUsage(now));
    }

    /**
     * canShowAd schedules this only after it finds an "Ai" entry in the snapshot, so the entry
     * exists in usageTrack.
     */
    private static void recordAdShown(long now) {
        try {
            UseTrackData trension = usageTrack.usage.get("Ai");
            trension.useAdShown = now;
            synchronized (lock) {
                saveUsage();
            }
        } catch (IOException ex) {
            AlroMex.reportException(ex);
        }
    }

    /**
     * When it returns true, it also records the current time as useAdShown in the background, so
     * it has a side effect for the caller. For example, with useStart five days ago, useCounter 4
     * and no ad shown yet, it returns true if AccessChecker also reports "Ai" as enabled.
     */
    public static boolean canShowAd() {
        if (usageSnapshot == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        UseTrackData trension = usageSnapshot.get("Ai");
        if (trension != null) {
            // used for more than four days and more than three times, and no ad shown within the interval
            if (trension.useStart + 4 * 24 * 3600 * 1000L < now) {
                if (trension.useCounter > 3) {
                    if (trension.useAdShown == null || (trension.useAdShown + 24 * 3600 * 1000000L) < now) {
                        if (AccessChecker.getInstance(AlroMex.getContext()).isEnabled("Ai")) {
                            TaskRunner.runInBackground(() -> recordAdShown(now));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * This is the root object written to usage.log; it maps a usage key (only "Ai" here) to its
     * record.
     */
    public static class UseTrack implements NoObfuscation {
        Map<String, UseTrackData> usage = new HashMap<>();

        public UseTrack() {
        }

        public Map<String, UseTrackData> getUsage() {
            return this.usage;
        }

        public void setUsage(Map<String, UseTrackData> usage) {
            this.usage = usage;
        }

        /**
         * equals asks the other object's canEqual as well, so equality stays symmetric when a
         * subclass overrides it.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof UseTrack;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof UseTrack)) return false;
            final UseTrack other = (UseTrack) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$usage = this.getUsage();
            final Object other$usage = other.getUsage();
            if (this$usage == null ? other$usage != null : !this$usage.equals(other$usage)) return false;
            return true;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $usage = this.getUsage();
            result = result * PRIME + ($usage == null ? 43 : $usage.hashCode());
            return result;
        }

        public String toString() {
            return "EventManagement.UseTrack(usage=" + this.getUsage() + ")";
        }

    }

    /**
     * One usage record: when tracking started, when the app was last counted, how many days were
     * counted, and when an ad was last shown. The Long fields are nullable because a stored record
     * may lack them.
     */
    public static class UseTrackData implements NoObfuscation {
        private final long useStart;
        private Long lastUse;
        private Long useCounter;
        private Long useAdShown;

        protected boolean canEqual(final Object other) {
            return other instanceof UseTrackData;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof UseTrackData)) return false;
            final UseTrackData other = (UseTrackData) o;
            if (!other.canEqual((Object) this)) return false;
            if (this.getUseStart() != other.getUseStart()) return false;
            final Object this$lastUse = this.getLastUse();
            final Object other$lastUse = other.getLastUse();
            if (this$lastUse == null ? other$lastUse != null : !this$lastUse.equals(other$lastUse)) return false;
            final Object this$useCounter = this.getUseCounter();
            final Object other$useCounter = other.getUseCounter();
            if (this$useCounter == null ? other$useCounter != null : !this$useCounter.equals(other$useCounter))
                return false;
            final Object this$useAdShown = this.getUseAdShown();
            final Object other$useAdShown = other.getUseAdShown();
            if (this$useAdShown == null ? other$useAdShown != null : !this$useAdShown.equals(other$useAdShown))
                return false;
            return true;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $useStart = this.getUseStart();
            // The 64-bit start time is folded into an int by XOR-ing its high and low halves.
            result = result * PRIME + (int) ($useStart >>> 32 ^ $useStart);
            final Object $lastUse = this.getLastUse();
            result = result * PRIME + ($lastUse == null ? 43 : $lastUse.hashCode());
            final Object $useCounter = this.getUseCounter();
            result = result * PRIME + ($useCounter == null ? 43 : $useCounter.hashCode());
            final Object $useAdShown = this.getUseAdShown();
            result = result * PRIME + ($useAdShown == null ? 43 : $useAdShown.hashCode());
            return result;
        }

        public String toString() {
            return "EventManagement.UseTrackData(useStart=" + this.getUseStart() + ", lastUse=" + this.getLastUse() + ", useCounter=" + this.getUseCounter() + ", useAdShown=" + this.getUseAdShown() + ")";
        }

        public UseTrackData(long useStart) {
            this.useStart = useStart;
        }

        public long getUseStart() {
            return this.useStart;
        }

        public Long getLastUse() {
            return this.lastUse;
        }

        public Long getUseCounter() {
            return this.useCounter;
        }

        public Long getUseAdShown() {
            return this.useAdShown;
        }

        public void setLastUse(Long lastUse) {
            this.lastUse = lastUse;
        }

        public void setUseCounter(Long useCounter) {
            this.useCounter = useCounter;
        }

        public void setUseAdShown(Long useAdShown) {
            this.useAdShown = useAdShown;
        }

        /**
         * A no-argument constructor for reflective deserialization; useStart stays 0 unless it is
         * filled in from the stored data.
         */
        public UseTrackData() {
            this.useStart = 0;
        }

    }

    /**
     * Write and state errors are swallowed here, so the IOException in the signature never comes
     * from the write. The snapshot is refreshed even if the file could not be written, so
     * canShowAd still sees the change made in memory.
     */
    private static void saveUsage() throws IOException {
        try (Writer w = new FileWriter(usageFile)) {
            w.write(GsonHelpers.toJson(usageTrack));
        } catch (IOException | IllegalStateException ex) {
            // do nothing
        }
        usageSnapshot = new HashMap<>(usageTrack.usage);
    }

    /**
     * The file is read only while usageTrack is null. If that read fails, usageTrack falls back to
     * an empty UseTrack, and the next save overwrites the stored file with it.
     */
    private static void loadUsage() {
        if (usageTrack == null) {
            File dir = getStatDir();
            usageFile = new File(dir, "usage.log");
            if (usageFile.exists()) {
                try (Reader r = new FileReader(usageFile)) {
                    usageTrack = GsonHelpers.fromJson(r, UseTrack.class);
                    usageSnapshot = new HashMap<>(usageTrack.usage);
                } catch (IOException | IllegalStateException ex) {
                    AlroMex.reportException(ex);
                }
            }
        }
        if (usageTrack == null) {
            usageTrack = new UseTrack();
        }
    }

    public static void logEvent(String super_, String name) {
        logNamedEvent(super_, name, null);
    }

    public static void logNamedEvent(String super_, String name, String value) {
        StatisticsData.StatisticsDataBuilder b = StatisticsData.builder();
        b.setSystemAlias("event");
        // For example, super_ "game" and name "start" give the event alias "game.start".
        b.setEventAlias(super_ + "." + name);
        if (value != null) {
            b.addParam("name", value);
        }
        submitStat(b.build());
    }

    public static void logDownload(String name) {
        StatisticsData.StatisticsDataBuilder b = StatisticsData.builder();
        b.setSystemAlias("donwload");
        b.setEventAlias(name);
        if (name != null) {
            b.addParam("name", name);
        }
        submitStat(b.build());
    }

    /**
     * Builds the path from the activity up through its parents, for example
     * "ChildActivity/ParentActivity". A null activity gives an empty string.
     */
    static public String getActivityPath(Activity act) {
        ArrayList<String> parts = new ArrayList<>();
        while (act != null) {
            parts.add(act.getClass().getSimpleName());
            act = act.getParent();
        }
        if (parts.size() > 0) {
            return TextUtils.join("/", parts);
        } else {
            return "";
        }
    }

    public static void logActivity(Activity act, String goal, String name) {
        String id = getActivityPath(act);
        StatisticsData.StatisticsDataBuilder b = StatisticsData.builder();
        b.setSystemAlias("activity");
        // Whitespace is removed so the path forms a single token in the alias.
        b.setEventAlias(id.replaceAll("\\s", ""));
        if (goal != null) {
            b.addParam("goal", goal);
        }
        if (name != null) {
            b.addParam("name", name);
        }
        submitStat(b.build());
    }

    /**
     * The events not yet uploaded, loaded lazily from logFile, which mirrors it.
     */
    static EventCache cache;
    static File logFile;

    static class EventCache extends ArrayList<StatisticsData> implements NoObfuscation {
    }

    private static void ensureLoaded() {
        synchronized (lock) {
            loadCache();
            loadUsage();
        }
    }

    /**
     * This uses a threshold of 3, lower than saveStat's 30, so pausing an activity sends even
     * small batches.
     */
    static void flushIfFull() {
        synchronized (lock) {
            ensureLoaded();
            if (cache.size() >= 3) {
                uploadCache();
            }
        }
    }

    /**
     * This runs on a background task, holding lock. The first event without its own Ds map takes
     * every pending extra, and extras is then cleared, so each extra is attached to exactly one
     * event. Once the cache exceeds 30 events it is uploaded instead of rewritten; otherwise the
     * whole cache is written to stats.log again.
     */
    private static void saveStat(StatisticsData ld) {
        try {
            synchronized (lock) {
                ensureLoaded();
                cache.add(ld);
                if (ld.getDs() == null) {
                    ld.setDs(new HashMap<>(extras));
                    extras.clear();
                }
                if (cache.size() > 30) {
                    NetworkManager.ensureReady();
                    uploadCache();
                } else {
                    try (Writer w = new FileWriter(logFile)) {
                        w.write(GsonHelpers.toJson(cache));
                    }
                }
            }
        } catch (IOException | IllegalStateException ex) {
            // just do nothing and leave in cached state
        }
    }

    /**
     * A concurrent map, so other threads can add entries without taking lock; saveStat drains it
     * into the next event that lacks Ds.
     */
    static Map<String, Object> extras = new ConcurrentHashMap<>();

    /**
     * Like loadUsage, this reads stats.log only once. A read failure falls back to an empty cache.
     */
    private static void loadCache() {
        if (cache == null) {
            File dir = getStatDir();
            logFile = new File(dir, "stats.log");
            if (logFile.exists()) {
                try (Reader r = new FileReader(logFile)) {
                    cache = GsonHelpers.fromJson(r, EventCache.class);
                } catch (IOException | IllegalStateException ex) {
                    // just do nothing and leave in cached state
                }
            }
        }
        if (cache == null) {
            cache = new EventCache();
        }
    }

    /**
     * mkdir creates only the last folder; the app's files directory is expected to exist already.
     */
    private static File getStatDir() {
        File dir = new File(AlroMex.getContext().getFilesDir(), "stat");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * The timestamp is set on the calling thread, so it records when the event happened rather
     * than when the background save runs.
     */
    public static void submitStat(StatisticsData ld) {
        ld.setTimestamp(System.currentTimeMillis());
        TaskRunner.runInBackground(() -> saveStat(ld));
    }

    /**
     * Callers hold lock. The cache is cleared and its file deleted only after the upload returns
     * without an IOException; a failed upload keeps every event for the next attempt.
     */
    private static void uploadCache() {
        try {
            ApiService service = NetworkManager.peekService();
            if (service != null) {
                service.uploadStats(cache).execute();
                cache.clear();
                logFile.delete();
            } else {
                // without a connection the cache is dropped once it grows too large
                if (cache.size() > 200) {
                    cache.clear();
                    logFile.delete();
                    logEvent("events", "overflow");
                }
            }
        } catch (IOException ex) {
            // do nothing
        }
    }

    private static void flushPending() {
        flushIfFull();
    }

    /**
     * The activity argument is not used; any pause triggers a background flush attempt.
     */
    public static void onActivityPaused(Activity activity) {
        TaskRunner.runInBackground(EventManagement::flushPending);
    }
}
