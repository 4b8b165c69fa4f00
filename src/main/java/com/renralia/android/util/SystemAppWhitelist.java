/*
 * Decides whether two app keys may be treated as the same app, using a fixed set of package names
 * and a fixed set of trusted signature strings. isSystemApp requires both a listed package and a
 * trusted signature. signaturesMatch accepts any two such apps outright. Otherwise it compares
 * signatures only when arePackagesCompatible holds, meaning the names are identical or both are
 * listed. Both sets are filled once in the static initializer and only read afterwards.
 */
package com.renralia.android.util;

import com.renralia.android.wearable.AppKey;
import com.renralia.log.Logger;

import java.util.HashSet;
import java.util.Set;

public class SystemAppWhitelist {
    private static final Set<String> systemPackages;
    private static final Set<String> trustedSignatures;

    static {
        systemPackages = new HashSet<>();
        trustedSignatures = new HashSet<>();
        systemPackages.add("com.renralia.companion");
        systemPackages.add("com.renralia.fitwear.home");
        systemPackages.add("com.renralia.android");
        systemPackages.add("com.renralia.fitwear.timer");
        systemPackages.add("com.renralia.fitwear.alarm");
        systemPackages.add("com.renralia.fitwear.stopwatch");
        systemPackages.add("com.renralia.fitwear.watchface");
        systemPackages.add("com.renralia.watchface");
        systemPackages.add("com.renralia.calendar");
        systemPackages.add("com.renralia.wearable.otaupdate");
        systemPackages.add("com.renralia.fitwear.systemupdate");
        systemPackages.add("com.renralia.fitwear.taxi");
        systemPackages.add("com.renralia.fitwear.psplay");
        systemPackages.add("com.renralia.fitwear.music");
        systemPackages.add("com.renralia.fitwear.settings");
        systemPackages.add("com.renralia.fitwear.recorder");
        systemPackages.add("com.renralia.fitwear.dialer");
        systemPackages.add("com.renralia.fitwear.filetransfer");
        systemPackages.add("com.renralia.fitwear.sports");
        systemPackages.add("com.renralia.fitwearmusic");
        systemPackages.add("com.lianluo.fitwear.recorder");
        systemPackages.add("com.renralia.fitwear.didi");

        // Signatures are compared by exact string equality, so their case and formatting must
        // match.
        trustedSignatures.add("06cac910fdbd67398c0bb8e297ef679dea589f61");
        trustedSignatures.add("e8c5e2f5fabebe5670eaa4593fcfa645deb6af0d");
    }

    public static boolean arePackagesCompatible(String packageName1, String packageName2) {
        // Two different listed packages count as compatible, for example com.renralia.calendar and
        // com.renralia.fitwear.music. packageName1 must be non-null, because equals is called on
        // it whenever the set test fails.
        return (systemPackages.contains(packageName1) && systemPackages.contains(packageName2)) || packageName1.equals(packageName2);
    }

    public static boolean signaturesMatch(AppKey ai1, AppKey ai2) {
        boolean signaturesMatch = false;
        // Two system apps match even when their package names or signatures differ, which skips
        // both the comparison and the warning.
        if (isSystemApp(ai1) && isSystemApp(ai2)) {
            signaturesMatch = true;
        } else if (arePackagesCompatible(ai1.packageName, ai2.packageName)) {
            // A null signature on either side leaves the result false and logs the warning.
            // Incompatible packages return false without any logging.
            if (!(ai1.signature == null || ai2.signature == null)) {
                signaturesMatch = ai1.signature.equals(ai2.signature);
            }
            if (!signaturesMatch) {
                Logger.warn("AppKeyRegister", "signature mismatch for package " + ai1.packageName);
            }
        }
        return signaturesMatch;
    }

    public static boolean isSystemApp(AppKey appKey) {
        boolean isSystemApp = false;
        if (systemPackages.contains(appKey.packageName)) {
            // A listed package with a null or untrusted signature is not a system app.
            isSystemApp = appKey.signature != null && trustedSignatures.contains(appKey.signature);
            // This debug output is produced only for listed packages.
            if (Logger.DEBUG) {
                Logger.debug("SystemAppInfo", "Package: " + appKey.packageName
                        + ", Signature: " + appKey.signature);
            }
        }
        return isSystemApp;
    }

    public static boolean isSystemPackage(String packageName) {
        // Checks the name only; unlike isSystemApp, it ignores the signature.
        return systemPackages.contains(packageName);
    }
}
