package eu.fenvilix.mrlibcore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Utility class for detecting and comparing Minecraft server versions.
 * Supports both old and new version naming schemes (1.x.x and x.x.x).
 * Parses version from Bukkit.getVersion() format.
 */
public class MrLibVersionDetector {
    
    /**
     * Matches the "(MC: x.y[.z])" part. For example, "(MC: 1.21.8)" gives groups 1, 21 and 8,
     * while "(MC: 26.1)" gives 26 and 1 with a null third group.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\(MC: (\\d+)\\.(\\d+)(?:\\.(\\d+))?\\)");
    private static String cachedVersion = null;
    /**
     * Length 2 or 3 once parsed; null means either not parsed yet or no match.
     */
    private static int[] cachedVersionParts = null;
    
    /**
     * Get the full Minecraft version string from Bukkit.getVersion().
     * Example: "git-Spigot-aeff48a9-ac66f49 (MC: 1.21.8)"
     * 
     * @return Full version string
     */
    public static String getFullVersion() {
        return Bukkit.getVersion();
    }
    
    /**
     * Get the Minecraft version in a readable format.
     * Examples: "1.21.8", "1.21", "26.1"
     * 
     * @return Version string (e.g., "1.21.8")
     */
    public static String getVersion() {
        // "Unknown" is cached too, so after a failed parse this method doesn't retry until
        // clearCache.
        if (cachedVersion != null) {
            return cachedVersion;
        }
        
        parseVersion();
        
        if (cachedVersionParts == null) {
            cachedVersion = "Unknown";
            return cachedVersion;
        }
        
        // {1,21,8} gives "1.21.8"; {26,1} gives "26.1".
        cachedVersion = cachedVersionParts[0] + "." + cachedVersionParts[1] + 
                       (cachedVersionParts.length > 2 ? "." + cachedVersionParts[2] : "");
        
        return cachedVersion;
    }
    
    /**
     * Get the major version number.
     * For 1.21.8 returns 21, for 26.1 returns 26.
     * 
     * @return Major version number
     */
    public static int getMajorVersion() {
        parseVersion();
        if (cachedVersionParts == null) {
            return 0;
        }
        
        // Check if it's new scheme (x.x.x) or old scheme (1.x.x)
        if (isNewVersionScheme()) {
            // The new scheme takes the first number (26.1 gives 26). The old scheme skips the
            // leading 1 (1.21.8 gives 21).
            return cachedVersionParts[0];
        }
        
        return cachedVersionParts[1];
    }
    
    /**
     * Get the minor version number.
     * For 1.21.8 returns 8, for 26.1 returns 1.
     * 
     * @return Minor version number
     */
    public static int getMinorVersion() {
        parseVersion();
        if (cachedVersionParts == null) {
            return 0;
        }
        
        if (isNewVersionScheme()) {
            return cachedVersionParts.length > 1 ? cachedVersionParts[1] : 0;
        }
        
        // On the old scheme the minor is the third number, so 1.21 with no patch gives 0.
        return cachedVersionParts.length > 2 ? cachedVersionParts[2] : 0;
    }
    
    /**
     * Get the patch version number.
     * For 1.21.8 returns 8, for 26.1 returns 0 (or 1 if it's 26.1.1).
     * 
     * @return Patch version number
     */
    public static int getPatchVersion() {
        parseVersion();
        if (cachedVersionParts == null) {
            return 0;
        }
        
        // Patch is always the third number, so on the old scheme it equals getMinorVersion (1.21.8
        // gives 8 for both).
        return cachedVersionParts.length > 2 ? cachedVersionParts[2] : 0;
    }
    
    /**
     * Check if the server uses the new version naming scheme (x.x.x).
     * Any version whose first number is not 1 counts as the new scheme (e.g., 26.x.x).
     * 
     * @return true if new scheme, false if old scheme
     */
    public static boolean isNewVersionScheme() {
        parseVersion();
        if (cachedVersionParts == null) {
            // An unparsed version counts as the old scheme; the is1_x checks then compare
            // getMajorVersion's 0 and return false.
            return false;
        }
        // Old scheme is where the FIRST number is 1 (e.g., 1.x.x)
        // Note: cachedVersionParts[0] should NOT be 1 for new scheme
        return cachedVersionParts[0] != 1;
    }
    
    /**
     * Check if version is 1.19.x
     * 
     * @return true if version is 1.19
     */
    public static boolean is1_19() {
        return !isNewVersionScheme() && getMajorVersion() == 19;
    }
    
    /**
     * Check if version is 1.20.x
     * 
     * @return true if version is 1.20
     */
    public static boolean is1_20() {
        return !isNewVersionScheme() && getMajorVersion() == 20;
    }
    
    /**
     * Check if version is 1.21.x
     * 
     * @return true if version is 1.21
     */
    public static boolean is1_21() {
        return !isNewVersionScheme() && getMajorVersion() == 21;
    }
    
    /**
     * Check if version is 26.x.x
     * 
     * @return true if version is 26.x.x
     */
    public static boolean is26() {
        return isNewVersionScheme() && getMajorVersion() == 26;
    }
    
    /**
     * Check if current version is at least the given major version.
     * Handles both old and new schemes.
     * On the new scheme, any requested major below 24 is treated as an old-scheme version.
     * 
     * @param major Minimum major version number
     * @return true if current version >= given version
     */
    public static boolean isAtLeast(int major) {
        if (isNewVersionScheme()) {
            // Any major below 24 is taken as an old 1.x request and always passes. Otherwise first
            // numbers are compared, so 26.1 against 27 gives false.
            if (major < 24) {
                // All major versions below 24 are old scheme (e.g., 1.x)
                // New version scheme is always higher than any old version
                return true;
            }
            return getMajorVersion() >= major;
        } else {
            // Old scheme: simple comparison
            return getMajorVersion() >= major;
        }
    }
    
    /**
     * Check if current version is at least the given major.minor version.
     * 
     * @param major Minimum major version number
     * @param minor Minimum minor version number
     * @return true if current version >= given version
     */
    public static boolean isAtLeast(int major, int minor) {
        if (!isAtLeast(major)) {
            return false;
        }
        
        // A higher major settles it; an equal major falls through to the minor check. On a
        // new-scheme server asked for a major below 24, getMajorVersion (e.g. 26) is always
        // larger, so this returns true.
        if (getMajorVersion() > major) {
            return true;
        }
        
        return getMinorVersion() >= minor;
    }
    
    /**
     * Check if current version is at least the given major.minor.patch version.
     * 
     * @param major Minimum major version number
     * @param minor Minimum minor version number
     * @param patch Minimum patch version number
     * @return true if current version >= given version
     */
    public static boolean isAtLeast(int major, int minor, int patch) {
        if (!isAtLeast(major, minor)) {
            return false;
        }
        
        if (getMajorVersion() > major) {
            return true;
        }
        
        if (getMinorVersion() > minor) {
            return true;
        }
        
        return getPatchVersion() >= patch;
    }
    
    /**
     * Check if current version is within the given version range.
     * 
     * @param minMajor Minimum major version
     * @param maxMajor Maximum major version
     * @return true if current version is in range [minMajor, maxMajor]
     */
    public static boolean isInRange(int minMajor, int maxMajor) {
        // Compares whatever getMajorVersion gives for the active scheme, or 0 when unparsed. So
        // isInRange(19, 21) is false on 26.1, but isInRange(19, 30) is true.
        int version = getMajorVersion();
        return version >= minMajor && version <= maxMajor;
    }
    
    /**
     * Check if the current version is supported by MrLibCore.
     * Supports:
     * - 1.19.x (all versions)
     * - 1.20.x (all versions)
     * - 1.21.x (1.21 - 1.21.9)
     * - 26.x.x (26.1+)
     * 
     * @return true if version is supported
     */
    public static boolean isSupported() {
        parseVersion();
        if (cachedVersionParts == null) {
            return false;
        }
        
        if (isNewVersionScheme()) {
            return isAtLeast(26, 1); // 26.1+
        }
        
        // Old scheme: 1.19 - 1.21.9
        int major = getMajorVersion();
        // 1.18 and older, and any 1.22 or later, are rejected.
        if (major < 19 || major > 21) {
            return false;
        }
        
        // For 1.21, check minor version doesn't exceed 1.21.9
        if (major == 21 && getMinorVersion() > 9) {
            // Example: 1.21.10 has minor 10 and is rejected, while 1.21.9 passes.
            return false;
        }
        
        return true;
    }
    
    /**
     * Get the version number as an integer for easier comparison.
     * Format: MAJOR * 1000000 + MINOR * 1000 + PATCH
     * Examples: 1.21.8 -> 1021008, 26.1 -> 26001000
     * 
     * @return Version number as integer
     */
    public static int getVersionNumber() {
        parseVersion();
        if (cachedVersionParts == null) {
            return 0;
        }
        
        // Uses the raw parts and ignores the scheme. 1.21.8 gives 1*1000000 + 21*1000 + 8 =
        // 1021008, and 26.1 gives 26001000. Ordering holds only while minor and patch stay below
        // 1000, and a first number above 2147 overflows int.
        return cachedVersionParts[0] * 1000000 + 
               cachedVersionParts[1] * 1000 + 
               (cachedVersionParts.length > 2 ? cachedVersionParts[2] : 0);
    }
    
    /**
     * Parse the version from Bukkit.getVersion().
     */
    private static void parseVersion() {
        // Only a match is cached. When the pattern doesn't match, every caller re-reads
        // Bukkit.getVersion() and tries again.
        if (cachedVersionParts != null) {
            return; // Already parsed
        }
        
        String version = Bukkit.getVersion();
        Matcher matcher = VERSION_PATTERN.matcher(version);
        
        if (matcher.find()) {
            // \d+ guarantees digits, but a run too long for int makes parseInt throw
            // NumberFormatException out of every public method that parses.
            int major = Integer.parseInt(matcher.group(1));
            int minor = Integer.parseInt(matcher.group(2));
            String patchStr = matcher.group(3);
            
            if (patchStr != null) {
                int patch = Integer.parseInt(patchStr);
                cachedVersionParts = new int[]{major, minor, patch};
            } else {
                cachedVersionParts = new int[]{major, minor};
            }
        }
    }
    
    /**
     * Clear the cached version.
     */
    static void clearCache() {
        cachedVersion = null;
        // Both fields reset together. Clearing only the parts would leave getVersion returning the
        // old string.
        cachedVersionParts = null;
    }
}
