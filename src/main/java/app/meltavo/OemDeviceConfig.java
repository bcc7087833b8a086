/*
 * Decides, from a build-wide OEM type, which features, update source and device checks apply, and
 * matches the running device's build fields against per-OEM model tables. setOemByName sets the
 * one mutable field, currentOem. Every query reads it at call time, so results before that call
 * reflect the GooglePlayStore default. Feature checks such as isCastSupported build on isOemDevice
 * and the single-type is* tests. isKnownOemModel and getOemCode dispatch to a private matches* or
 * lookup* pair per OEM type, and each pair searches a model array and returns the entry at the
 * same index of its parallel version array.
 */
package app.meltavo;

import android.os.Build;

public class OemDeviceConfig {
    /**
     * Holds the default store type until setOemByName assigns another. Nothing else in the class
     * writes it.
     */
    private static OemType currentOem = OemType.GooglePlayStore;
    /**
     * Model and version arrays are parallel: the code for the model at index i is the version at
     * index i. Both arrays of a pair must keep the same length and order.
     */
    private static final String[] vivitekModels = {"Qube", "Q3 Plus", "Q10", "Q15", "Q38", "Q39", "Z1H", "Z3", "Z5", "H1192", "HK2200", "HK3200", "HK4200", "HK5200", "MT", "L2", "M7", "D8X", "Q9", "Mini", "Q25", "Q9", "Q39", "Q10", "Z3", "Z5", "T1"};
    private static final int[] vivitekVersions = {110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136};
    /**
     * The identity fields are static final and read once when the class initializes, so they stay
     * fixed while the process runs. Only currentOem varies.
     */
    private static final String vivitekModel = Build.MODEL;
    private static final String[] cinemoodModels = {"CINEMOOD"};
    private static final int[] cinemoodVersions = {140};
    /**
     * Although named for a manufacturer, this holds Build.MODEL. The actiontec, alpine, screeneo,
     * kts, sunil and tdx identity fields copy down this chain, so every one of them also compares
     * against Build.MODEL.
     */
    private static final String cinemoodManufacturer = Build.MODEL;
    private static final String[] actiontecModels = {"Realtek Kylin 32-bit OTT"};
    private static final int[] actiontecVersions = {150};
    private static final String actiontecManufacturer = cinemoodManufacturer;
    private static final String[] alpineModels = {"Realtek Kylin 32-bit OTT"};
    private static final int[] alpineVersions = {170};
    private static final String alpineManufacturer = actiontecManufacturer;
    private static final String[] screeneoModels = {"Screeneo S6", "rk3328", "HDP3550", "PH300", "PPX620", "Screeneo S4", "NPX542", "NPX544", "SCN350CN", "SCN450CN", "SCN550CN", "SCN355"};
    private static final int[] screeneoVersions = {200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212};
    private static final String screeneoManufacturer = alpineManufacturer;
    private static final String[] prowiseModels = {"prowise"};
    private static final int[] prowiseVersions = {101};
    /**
     * prowiseManufacturer and averManufacturer are the two identity fields that hold
     * Build.MANUFACTURER.
     */
    private static final String prowiseManufacturer = Build.MANUFACTURER;
    private static final String[] averModels = {"AVer Information Inc"};
    private static final int[] averVersions = {90};
    private static final String averManufacturer = Build.MANUFACTURER;
    private static final String[] ktsModels = {"Quad-Core Enjoy TV Box", "Quad-Core SiTV", "IPN51_3798_TOA", "TMS-KR01P", "Dynalink TV Box", "HAKO Pro"};
    private static final int[] ktsVersions = {80, 81, 82, 83, 84, 85};
    private static final String ktsManufacturer = screeneoManufacturer;
    private static final String[] novoModels = {"NovoConnectPro", "NovoEnterprise", "NovoCast", "NovoUL", "NovoTouch", "NovoConnect-NV1000", "NT1K", "NT2K", "NT2C", "NE4000", "NP2100", "NP2200", "NC1100"};
    private static final int[] novoVersions = {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72};
    /**
     * The NovoTech checks compare against Build.BOARD. matchesNovoTech and lookupNovoCode read
     * Build.BOARD directly and never use this field.
     */
    private static final String novoModel = Build.BOARD;
    private static final String[] sunilModels = {"A23", "MBX reference board (stvmx)", "XS", "m201"};
    private static final int[] sunilVersions = {23, 24, 25, 26};
    private static final String sunilModel = ktsManufacturer;
    private static final String[] coodisModels = {"CB100", "CB101", "CB-200", "CB-300"};
    private static final int[] coodisVersions = {30, 31, 32, 33};
    /**
     * coodisModel and beamManufacturer both hold Build.ID, the build identifier, not a model
     * string.
     */
    private static final String coodisModel = Build.ID;
    private static final String[] tdxModels = {"m201"};
    private static final int[] tdxVersions = {50};
    private static final String tdxModel = sunilModel;
    private static final String[] beamModels = {"JDQ39", "KRT16S"};
    private static final int[] beamVersions = {40, 41};
    private static final String beamManufacturer = Build.ID;

    /**
     * The first three constants are the non-OEM builds. isOemDevice treats every other constant as
     * an OEM.
     */
    public enum OemType {
        GooglePlayStore,
        AmazonAppStore,
        DroidActivator,
        OEM_NovoTech,
        OEM_SUNIL,
        OEM_COODIS,
        OEM_TDX,
        OEM_BEAM,
        OEM_KTS,
        OEM_AVER,
        OEM_PROWISE,
        OEM_VIVITEK,
        OEM_CINEMOOD,
        OEM_ACTIONTEC,
        OEM_ALPINE,
        OEM_SCREENEO
    }

    /**
     * Each OEM type and DroidActivator has its own update-info address. GooglePlayStore and
     * AmazonAppStore fall to default and get null unless the system property is set, so callers
     * must handle null.
     */
    public static String getUpdateUrl() {
        // The setting update.channel points the check at another channel (this machine in a run).
        if (System.getProperty("update.channel") != null) return System.getProperty("update.channel");
        switch (currentOem) {
            case OEM_NovoTech:
                return "http://updates.example/download/receiver/novo/updateinfo.xml";
            case OEM_SUNIL:
                return "http://updates.example/download/receiver/sunil/updateinfo.xml";
            case OEM_COODIS:
                return "http://updates.example/download/receiver/coodis/updateinfo.xml";
            case OEM_TDX:
                return "http://updates.example/download/receiver/tdx/updateinfo.xml";
            case OEM_BEAM:
                return "http://updates.example/download/receiver/beam/updateinfo.xml";
            case OEM_KTS:
                return "http://updates.example/download/receiver/kts/updateinfo.xml";
            case OEM_AVER:
                return "http://updates.example/download/receiver/aver/updateinfo.xml";
            case OEM_PROWISE:
                return "http://updates.example/download/receiver/prowise/updateinfo.xml";
            case OEM_VIVITEK:
                return "http://updates.example/download/receiver/vivitek/updateinfo.xml";
            case OEM_CINEMOOD:
                return "http://updates.example/download/receiver/cinemood/updateinfo.xml";
            case OEM_ACTIONTEC:
                return "http://updates.example/download/receiver/actiontec/updateinfo.xml";
            case OEM_ALPINE:
                return "http://updates.example/download/receiver/alpine/updateinfo.xml";
            case OEM_SCREENEO:
                return "http://updates.example/download/receiver/screeneo/updateinfo.xml";
            case DroidActivator:
                return "http://updates.example/download/receiver/updateinfo.xml";
            default:
                return null;
        }
    }

    public static boolean isAirPlaySupported() {
        return true;
    }

    /**
     * DroidActivator is not an OEM type, so it counts as a store device here alongside the two
     * store types.
     */
    public static boolean isStoreDevice() {
        return !isOemDevice();
    }

    public static boolean isForcedOff() {
        return false;
    }

    /**
     * TDX, BEAM, AVER and ACTIONTEC are not in this list, so this returns true for them as well as
     * for the three store types. It covers the same set as isSmbClientSupported.
     */
    public static boolean isDmpSupported() {
        return !(currentOem == OemType.OEM_NovoTech || currentOem == OemType.OEM_SUNIL || currentOem == OemType.OEM_KTS || currentOem == OemType.OEM_VIVITEK || currentOem == OemType.OEM_CINEMOOD || currentOem == OemType.OEM_PROWISE || currentOem == OemType.OEM_COODIS || currentOem == OemType.OEM_ALPINE || currentOem == OemType.OEM_SCREENEO);
    }

    /**
     * Gives the same answer as isGooglePlayStore, so the two names are interchangeable.
     */
    public static boolean isGooglePlayBuild() {
        return isGooglePlayStore();
    }

    public static boolean isAmazonAppStore() {
        return currentOem == OemType.AmazonAppStore;
    }

    public static boolean isDroidActivator() {
        return currentOem == OemType.DroidActivator;
    }

    /**
     * False only for GooglePlayStore, AmazonAppStore and DroidActivator. Any OEM_ constant gives
     * true.
     */
    public static boolean isOemDevice() {
        return (currentOem == OemType.GooglePlayStore || currentOem == OemType.AmazonAppStore || currentOem == OemType.DroidActivator) ? false : true;
    }

    public static boolean isGooglePlayStore() {
        return currentOem == OemType.GooglePlayStore;
    }

    public static boolean isVivitek() {
        return currentOem == OemType.OEM_VIVITEK;
    }

    public static boolean isSunil() {
        return currentOem == OemType.OEM_SUNIL;
    }

    public static boolean isCinemood() {
        return currentOem == OemType.OEM_CINEMOOD;
    }

    /**
     * True for the three non-OEM types and for OEM_CINEMOOD.
     */
    public static boolean isCinemoodOrNotOem() {
        if (!isOemDevice()) {
            return true;
        }
        return isCinemood();
    }

    public static boolean isNovoTech() {
        return currentOem == OemType.OEM_NovoTech;
    }

    public static boolean isProwise() {
        return currentOem == OemType.OEM_PROWISE;
    }

    public static boolean isKts() {
        return currentOem == OemType.OEM_KTS;
    }

    public static boolean isCoodis() {
        return currentOem == OemType.OEM_COODIS;
    }

    public static boolean isActiontec() {
        return currentOem == OemType.OEM_ACTIONTEC;
    }

    public static boolean isAlpine() {
        return currentOem == OemType.OEM_ALPINE;
    }

    public static boolean isScreeneo() {
        return currentOem == OemType.OEM_SCREENEO;
    }

    /**
     * Because isAirPlaySupported returns true, this reduces to Prowise or NovoTech.
     */
    public static boolean isNovoOrProwise() {
        if (!isAirPlaySupported()) {
            return false;
        }
        return isProwise() || isNovoTech();
    }

    /**
     * Non-OEM builds always pass. Among OEM types, NovoTech, KTS, VIVITEK, PROWISE, CINEMOOD,
     * ALPINE and SCREENEO pass, SUNIL depends on its code, and COODIS, TDX, BEAM, AVER and
     * ACTIONTEC fail.
     */
    public static boolean isCastSupported() {
        if (!isOemDevice()) {
            return true;
        }
        if (isSunil()) {
            // lookupSunilCode gives 25 only for the third sunilModels entry. Every other SUNIL
            // model, including an unlisted one with code 0, is refused.
            return lookupSunilCode() == 25;
        }
        if (isNovoTech()) {
            return true;
        }
        if (isKts()) {
            return true;
        }
        if (isVivitek()) {
            return true;
        }
        if (isProwise()) {
            return true;
        }
        if (isCinemood()) {
            return true;
        }
        if (isAlpine()) {
            return true;
        }
        // This reduces to returning isScreeneo(). A SCREENEO build reaches true here, and every
        // OEM type not handled above gets false.
        if (!isScreeneo()) {
            return false;
        }
        return true;
    }

    /**
     * Gated on isCastSupported, so only types that pass it reach the checks below. Vivitek has it
     * for every model except code 116 ("Z1H"). An unlisted Vivitek model gets code 0 and so also
     * has it. Sunil, NovoTech, KTS, Prowise and Cinemood end false.
     */
    public static boolean isYouTubeCastSupported() {
        if (!isCastSupported()) {
            return false;
        }
        // Non-OEM builds have already passed isCastSupported, so they always get true here.
        if (!isOemDevice()) {
            return true;
        }
        if (isVivitek()) {
            return getOemCode() != 116;
        }
        if (isAlpine()) {
            return true;
        }
        if (isScreeneo()) {
            return true;
        }
        if (isActiontec()) {
            return false;
        }
        return false;
    }

    /**
     * True only for store builds and Alpine. Vivitek and Screeneo pass isYouTubeCastSupported but
     * still return false here.
     */
    public static boolean usesCastConfigFile() {
        if (!isYouTubeCastSupported()) {
            return false;
        }
        if (!isOemDevice()) {
            return true;
        }
        if (isAlpine()) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isSmbClientSupported, this keeps SUNIL, COODIS and SCREENEO. TDX, BEAM, AVER,
     * ACTIONTEC and the non-OEM types have both features.
     */
    public static boolean isDlnaRendererSupported() {
        return !isNovoTech() && !isKts() && !isVivitek() && !isCinemood() && !isProwise() && !isAlpine();
    }

    public static boolean isSmbClientSupported() {
        return !isNovoTech() && !isSunil() && !isKts() && !isVivitek() && !isCinemood() && !isProwise() && !isCoodis() && !isAlpine() && !isScreeneo();
    }

    /**
     * Store and activator builds have no OEM model list to match, so only an OEM build is checked
     * against its models.
     */
    public static boolean isOemVersionValid() {
        return !isOemDevice() || isKnownOemModel();
    }

    /**
     * OEM-only switches. No profile in this table names a device that needs them, so they stay off
     * for every build.
     */
    public static boolean needsBluetoothPermissions() {
        return false;
    }

    public static boolean shouldNotifyCastState() {
        return false;
    }

    public static boolean notifiesMirrorState() {
        return false;
    }

    public static boolean stopsCastOnAirMirror() {
        return false;
    }

    public static boolean hidesPlayerControls() {
        return false;
    }

    public static boolean shouldBroadcastDrmError() {
        return false;
    }

    /**
     * Dispatches to the matcher for the current type. The non-OEM types fall to default and get
     * false, but isOemVersionValid never reaches them here because it tests isOemDevice first.
     */
    public static boolean isKnownOemModel() {
        switch (currentOem) {
            case OEM_NovoTech:
                return matchesNovoTech();
            case OEM_SUNIL:
                return matchesSunil();
            case OEM_COODIS:
                return matchesCoodis();
            case OEM_TDX:
                return matchesTdx();
            case OEM_BEAM:
                return matchesBeam();
            case OEM_KTS:
                return matchesKts();
            case OEM_AVER:
                return matchesAver();
            case OEM_PROWISE:
                return matchesProwise();
            case OEM_VIVITEK:
                return matchesVivitek();
            case OEM_CINEMOOD:
                return matchesCinemood();
            case OEM_ACTIONTEC:
                return matchesActiontec();
            case OEM_ALPINE:
                return matchesAlpine();
            case OEM_SCREENEO:
                return matchesScreeneo();
            default:
                return false;
        }
    }

    /**
     * Returns the build field the current type's tables compare against. That is Build.MODEL for
     * most types and for the non-OEM default, Build.BOARD for NovoTech, Build.MANUFACTURER for
     * PROWISE and AVER, and Build.ID for COODIS and BEAM.
     */
    public static String getOemIdentifier() {
        switch (currentOem) {
            case OEM_NovoTech:
                return novoModel;
            case OEM_SUNIL:
                return sunilModel;
            case OEM_COODIS:
                return coodisModel;
            case OEM_TDX:
                return tdxModel;
            case OEM_BEAM:
                return beamManufacturer;
            case OEM_KTS:
                return ktsManufacturer;
            case OEM_AVER:
                return averManufacturer;
            case OEM_PROWISE:
                return prowiseManufacturer;
            case OEM_VIVITEK:
                return vivitekModel;
            case OEM_CINEMOOD:
                return cinemoodManufacturer;
            case OEM_ACTIONTEC:
                return actiontecManufacturer;
            case OEM_ALPINE:
                return alpineManufacturer;
            case OEM_SCREENEO:
                return screeneoManufacturer;
            default:
                return Build.MODEL;
        }
    }

    /**
     * 0 means no code. The non-OEM types get it from default, and each lookup returns it when the
     * device matches no table entry. A device can therefore pass isKnownOemModel and still get 0.
     */
    public static int getOemCode() {
        switch (currentOem) {
            case OEM_NovoTech:
                return lookupNovoCode();
            case OEM_SUNIL:
                return lookupSunilCode();
            case OEM_COODIS:
                return lookupCoodisCode();
            case OEM_TDX:
                return lookupTdxCode();
            case OEM_BEAM:
                return lookupBeamCode();
            case OEM_KTS:
                return lookupKtsCode();
            case OEM_AVER:
                return lookupAverCode();
            case OEM_PROWISE:
                return lookupProwiseCode();
            case OEM_VIVITEK:
                return lookupVivitekCode();
            case OEM_CINEMOOD:
                return lookupCinemoodCode();
            case OEM_ACTIONTEC:
                return lookupActiontecCode();
            case OEM_ALPINE:
                return lookupAlpineCode();
            case OEM_SCREENEO:
                return lookupScreeneoCode();
            default:
                return 0;
        }
    }

    /**
     * Passes on an exact case-insensitive list match or on a board name starting with "Novo", a
     * case-sensitive prefix. A board such as "NovoX" passes this check, while lookupNovoCode,
     * which only consults the list, gives it code 0.
     */
    private static boolean matchesNovoTech() {
        for (String s : novoModels) {
            if (Build.BOARD.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return Build.BOARD.startsWith("Novo");
    }

    /**
     * Exact case-insensitive list match only. The COODIS, TDX, BEAM, KTS, AVER, PROWISE, VIVITEK
     * and ACTIONTEC matchers below follow the same pattern over their own build field.
     */
    private static boolean matchesSunil() {
        for (String s : sunilModels) {
            if (sunilModel.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesCoodis() {
        for (String s : coodisModels) {
            if (coodisModel.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesTdx() {
        for (String s : tdxModels) {
            if (tdxModel.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesBeam() {
        for (String s : beamModels) {
            if (beamManufacturer.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesKts() {
        for (String s : ktsModels) {
            if (ktsManufacturer.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAver() {
        for (String s : averModels) {
            if (averManufacturer.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesProwise() {
        for (String s : prowiseModels) {
            if (Build.MANUFACTURER.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesVivitek() {
        for (String s : vivitekModels) {
            if (vivitekModel.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two tests run in turn: an exact case-insensitive match, then a case-sensitive contains on
     * the first list entry. A longer model string holding the upper-case token passes, while a
     * lower-case one passes only when it is exactly the entry.
     */
    private static boolean matchesCinemood() {
        for (String s : cinemoodModels) {
            if (cinemoodManufacturer.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return cinemoodManufacturer.contains(cinemoodModels[0]);
    }

    private static boolean matchesActiontec() {
        for (String s : actiontecModels) {
            if (actiontecManufacturer.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAlpine() {
        for (String s : alpineModels) {
            if (alpineManufacturer.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return true;
    }

    /**
     * Beyond the exact list, any model starting with "NPX" or "PPX" passes. These prefix tests are
     * case-sensitive, unlike the list comparison.
     */
    private static boolean matchesScreeneo() {
        for (String s : screeneoModels) {
            if (screeneoManufacturer.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return screeneoManufacturer.startsWith("NPX") || screeneoManufacturer.startsWith("PPX");
    }

    /**
     * Each lookup walks its model array and returns the version at the first matching index, or 0
     * when nothing matches.
     */
    private static int lookupNovoCode() {
        for (int i = 0; i < novoModels.length; i++) {
            if (Build.BOARD.equalsIgnoreCase(novoModels[i])) {
                return novoVersions[i];
            }
        }
        return 0;
    }

    private static int lookupSunilCode() {
        for (int i = 0; i < sunilModels.length; i++) {
            if (sunilModel.equalsIgnoreCase(sunilModels[i])) {
                return sunilVersions[i];
            }
        }
        return 0;
    }

    private static int lookupCoodisCode() {
        for (int i = 0; i < coodisModels.length; i++) {
            if (coodisModel.equalsIgnoreCase(coodisModels[i])) {
                return coodisVersions[i];
            }
        }
        return 0;
    }

    private static int lookupTdxCode() {
        for (int i = 0; i < tdxModels.length; i++) {
            if (tdxModel.equalsIgnoreCase(tdxModels[i])) {
                return tdxVersions[i];
            }
        }
        return 0;
    }

    private static int lookupBeamCode() {
        for (int i = 0; i < beamModels.length; i++) {
            if (beamManufacturer.equalsIgnoreCase(beamModels[i])) {
                return beamVersions[i];
            }
        }
        return 0;
    }

    private static int lookupKtsCode() {
        for (int i = 0; i < ktsModels.length; i++) {
            if (ktsManufacturer.equalsIgnoreCase(ktsModels[i])) {
                return ktsVersions[i];
            }
        }
        return 0;
    }

    private static int lookupAverCode() {
        for (int i = 0; i < averModels.length; i++) {
            if (averManufacturer.equalsIgnoreCase(averModels[i])) {
                return averVersions[i];
            }
        }
        return 0;
    }

    private static int lookupProwiseCode() {
        for (int i = 0; i < prowiseModels.length; i++) {
            if (prowiseManufacturer.equalsIgnoreCase(prowiseModels[i])) {
                return prowiseVersions[i];
            }
        }
        return 0;
    }

    private static int lookupVivitekCode() {
        for (int i = 0; i < vivitekModels.length; i++) {
            if (vivitekModel.equalsIgnoreCase(vivitekModels[i])) {
                return vivitekVersions[i];
            }
        }
        return 0;
    }

    /**
     * Mirrors the contains test of matchesCinemood, so any model accepted there gets code 140
     * rather than 0.
     */
    private static int lookupCinemoodCode() {
        for (int i = 0; i < cinemoodModels.length; i++) {
            if (cinemoodManufacturer.equalsIgnoreCase(cinemoodModels[i])) {
                return cinemoodVersions[i];
            }
        }
        if (cinemoodManufacturer.contains(cinemoodModels[0])) {
            return cinemoodVersions[0];
        }
        return 0;
    }

    private static int lookupActiontecCode() {
        for (int i = 0; i < actiontecModels.length; i++) {
            if (actiontecManufacturer.equalsIgnoreCase(actiontecModels[i])) {
                return actiontecVersions[i];
            }
        }
        return 0;
    }

    private static int lookupAlpineCode() {
        for (int i = 0; i < alpineModels.length; i++) {
            if (alpineManufacturer.equalsIgnoreCase(alpineModels[i])) {
                return alpineVersions[i];
            }
        }
        return 0;
    }

    /**
     * Exact list entries take priority over the prefix rules. "NPX542" is in the list and gets
     * 206, while another model starting with "NPX" gets 208, a code the list does not use.
     */
    private static int lookupScreeneoCode() {
        for (int i = 0; i < screeneoModels.length; i++) {
            if (screeneoManufacturer.equalsIgnoreCase(screeneoModels[i])) {
                return screeneoVersions[i];
            }
        }
        if (screeneoManufacturer.startsWith("NPX")) {
            return 208;
        }
        if (screeneoManufacturer.startsWith("PPX")) {
            return 209;
        }
        return 0;
    }

    /**
     * Names must equal an OEM_ constant's name exactly, case included. Only the thirteen OEM types
     * can be chosen, so GooglePlayStore, AmazonAppStore and DroidActivator cannot be selected
     * here. A null or any other name leaves currentOem as it was.
     */
    public static void setOemByName(String oemName) {
        OemType type;
        if (oemName != null) {
            try {
                switch (oemName) {
                    case "OEM_NovoTech":
                        type = OemType.OEM_NovoTech;
                        break;
                    case "OEM_SUNIL":
                        type = OemType.OEM_SUNIL;
                        break;
                    case "OEM_COODIS":
                        type = OemType.OEM_COODIS;
                        break;
                    case "OEM_TDX":
                        type = OemType.OEM_TDX;
                        break;
                    case "OEM_BEAM":
                        type = OemType.OEM_BEAM;
                        break;
                    case "OEM_KTS":
                        type = OemType.OEM_KTS;
                        break;
                    case "OEM_AVER":
                        type = OemType.OEM_AVER;
                        break;
                    case "OEM_PROWISE":
                        type = OemType.OEM_PROWISE;
                        break;
                    case "OEM_VIVITEK":
                        type = OemType.OEM_VIVITEK;
                        break;
                    case "OEM_CINEMOOD":
                        type = OemType.OEM_CINEMOOD;
                        break;
                    case "OEM_ACTIONTEC":
                        type = OemType.OEM_ACTIONTEC;
                        break;
                    case "OEM_ALPINE":
                        type = OemType.OEM_ALPINE;
                        break;
                    case "OEM_SCREENEO":
                        type = OemType.OEM_SCREENEO;
                        break;
                    default:
                        // Returning here skips the assignment below, so an unrecognised name keeps
                        // the previous type rather than resetting it.
                        return;
                }

                // This is reached only after a case has assigned type, so currentOem never becomes
                // null.
                currentOem = type;
            } catch (Throwable ignored) {
            }
        }
    }
}
