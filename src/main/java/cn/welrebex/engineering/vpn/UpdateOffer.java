/*
 * Picks the single Android update from the manifest rows and validates its metadata. It then
 * decides whether the update is newer than the running build and whether a user deferral still
 * applies; select returns the offer or null.
 */
package cn.welrebex.engineering.vpn;

import java.util.List;

/** Validated Android update selected from the download manifest rows. */
final class UpdateOffer {
    static final String MANIFEST = "https://vpn-service.example/downloads/manifest.json";
    final String version;
    final String file;
    final String sha256;
    final long bytes;
    final long versionCode;

    UpdateOffer(String version, String file, String sha256, long bytes,
            long versionCode) {
        this.version = version;
        this.file = file;
        this.sha256 = sha256;
        this.bytes = bytes;
        this.versionCode = versionCode;
    }

    /**
     * Joins version, version code and hash, e.g. 1.2.3, 45 and hash h give 1.2.3:45:h, so a change
     * to any of them ends an earlier deferral.
     */
    String key() { return version + ":" + versionCode + ":" + sha256; }
    String downloadUrl() { return "https://vpn-service.example/downloads/" + file; }

    /**
     * Accepts exactly three dot-separated numbers of one to four digits without leading zeros, so
     * each part is at most 9999 and parseInt cannot overflow.
     */
    static int[] parts(String value) {
        if (value == null || !value.matches(
                "(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})"))
            throw new IllegalArgumentException("UPDATE_VERSION");
        String[] split = value.split("\\.");
        return new int[] { Integer.parseInt(split[0]), Integer.parseInt(split[1]),
                Integer.parseInt(split[2]) };
    }

    static int compare(String first, String second) {
        int[] a = parts(first);
        int[] b = parts(second);
        for (int index = 0; index < 3; index++) {
            if (a[index] != b[index])
                return Integer.compare(a[index], b[index]);
        }
        return 0;
    }

    static UpdateOffer select(List<Row> rows, String current, long builtinVersionCode) {
        // The running version must itself be well-formed, and lists of more than 32 rows are
        // refused.
        parts(current);
        if (rows == null || rows.size() > 32)
            throw new IllegalArgumentException("UPDATE_FILES");
        UpdateOffer offer = null;
        for (Row row : rows) {
            if (row == null) throw new IllegalArgumentException("UPDATE_ROW");
            if (!"personal-vpn".equals(row.kind)
                    || !"android".equals(row.platform)) continue;
            // Rows of other kinds or platforms are skipped, but a second matching row fails
            // instead of one being chosen.
            if (offer != null)
                throw new IllegalArgumentException("UPDATE_DUPLICATE_PLATFORM");
            parts(row.version);
            if (!"cn.welrebex.engineering.vpn".equals(row.packageName)
                    || !("EngineeringPersonalVPN-android-"
                    + row.version + ".apk").equals(row.file)
                    || row.sha256 == null || !row.sha256.matches("[a-f0-9]{64}")
                    || row.bytes < 1 || row.bytes > 220L * 1024L * 1024L
                    || row.versionCode < 1 || row.versionCode > Integer.MAX_VALUE)
                throw new IllegalArgumentException("UPDATE_PACKAGE");
            offer = new UpdateOffer(row.version, row.file, row.sha256, row.bytes,
                    row.versionCode);
        }
        if (offer == null) throw new IllegalArgumentException("UPDATE_EMPLOYEE_MISSING");
        // Returns null, not an error, when the build code is not higher or the version is lower;
        // an equal version with a higher code is still offered.
        if (offer.versionCode <= builtinVersionCode
                || compare(offer.version, current) < 0) return null;
        return offer;
    }

    static boolean deferred(UpdateOffer offer, String deferredKey,
            long deferredUntilMillis, long nowMillis) {
        // Honours a deferral only for the same key, and only while it ends in the future and no
        // more than 12 hours from now; a later end time is ignored.
        return offer != null && offer.key().equals(deferredKey)
                && deferredUntilMillis > nowMillis
                && deferredUntilMillis - nowMillis <= 12L * 60L * 60L * 1000L;
    }

    static final class Row {
        String platform;
        String kind;
        String version;
        String file;
        String packageName;
        String sha256;
        long bytes;
        long versionCode;
    }
}
