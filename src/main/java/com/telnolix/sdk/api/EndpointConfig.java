/*
 * Builds a catalog of server endpoint paths and protocol strings as static fields of one holder
 * class. Each path segment is made by concatenating one-character strings returned by
 * StringUtils.charFromCode, sometimes with a literal hyphen or underscore spliced in. The public
 * URL constants then join those segments with a separator that is produced the same way. Java
 * initializes static fields top to bottom when the class is first used, and the segments are
 * referenced by simple name, so every segment must stay declared above any URL that joins it;
 * moving one below a user is an illegal forward reference. The remaining fields hold plain string
 * literals: an absolute root, HTTP method names, error strings, keys and paths.
 */
package com.telnolix.sdk.api;

import com.telnolix.sdk.util.StringUtils;

/**
 * Declared final so it cannot be subclassed. Everything it holds is static, so one set of values
 * is shared process-wide and is read through the class name rather than through an instance.
 */
public final class EndpointConfig {

    /**
     * Absolute root ending in a trailing slash. The public relative URLs below begin with a
     * segment rather than with the separator, so appending one of them directly to this value
     * leaves a single slash between host and path. Because the field is private and non-final,
     * only code inside this class can change it.
     */
    private static String baseUrl = "https://sdk-host.example/";

    /**
     * Single-character separator placed between every pair of segments in the composite URLs. It
     * comes from a method call, so it is not a compile-time constant and is evaluated during class
     * initialization, before the URL fields that use it.
     */
    private static final String pathSeparator = StringUtils.charFromCode(47);

    // url parts

    private static final String androidPart = StringUtils.charFromCode(97) + StringUtils.charFromCode(110)
            + StringUtils.charFromCode(100) + StringUtils.charFromCode(114) + StringUtils.charFromCode(111)
            + StringUtils.charFromCode(105) + StringUtils.charFromCode(100);

    /**
     * Segments built from method calls are not constant expressions. Classes that read a URL built
     * from them therefore get the value from this class at run time instead of an inlined copy, so
     * editing a segment changes what every caller sees without recompiling those callers.
     */
    private static final String apiPart = StringUtils.charFromCode(97) + StringUtils.charFromCode(112)
            + StringUtils.charFromCode(105);

    private static final String appPart = StringUtils.charFromCode(97) + StringUtils.charFromCode(112)
            + StringUtils.charFromCode(112);

    private static final String assetsPart = StringUtils.charFromCode(97) + StringUtils.charFromCode(115)
            + StringUtils.charFromCode(115) + StringUtils.charFromCode(101) + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(115);

    private static final String versionPart = StringUtils.charFromCode(118) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(114) + StringUtils.charFromCode(115) + StringUtils.charFromCode(105)
            + StringUtils.charFromCode(111) + StringUtils.charFromCode(110);

    private static final String getPart = StringUtils.charFromCode(103) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(116);

    private static final String allPart = StringUtils.charFromCode(97) + StringUtils.charFromCode(108)
            + StringUtils.charFromCode(108);

    private static final String oauthPart = StringUtils.charFromCode(111) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(117) + StringUtils.charFromCode(116) + StringUtils.charFromCode(104);

    /**
     * Unlike most segments, this one splices a literal underscore in after the first six
     * charFromCode calls. Concatenation runs left to right, so the literal always lands between
     * the sixth and seventh characters.
     */
    private static final String accessTokenPart = StringUtils.charFromCode(97) + StringUtils.charFromCode(99)
            + StringUtils.charFromCode(99) + StringUtils.charFromCode(101) + StringUtils.charFromCode(115)
            + StringUtils.charFromCode(115) + "_" + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(111) + StringUtils.charFromCode(107) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(110);

    /**
     * Built from sixteen charFromCode calls with no literal pieces. It is the last segment of
     * credentialsUrl, the first public URL below.
     */
    private static final String userCredentialsPart = StringUtils.charFromCode(117) + StringUtils.charFromCode(115)
            + StringUtils.charFromCode(101) + StringUtils.charFromCode(114) + StringUtils.charFromCode(95)
            + StringUtils.charFromCode(99) + StringUtils.charFromCode(114) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(100) + StringUtils.charFromCode(101) + StringUtils.charFromCode(110)
            + StringUtils.charFromCode(116) + StringUtils.charFromCode(105) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(108) + StringUtils.charFromCode(115);

    /**
     * This segment and usersPart share the same first four calls, and usersPart adds one more. The
     * two strings therefore differ only in that final character, so a typo in the shared calls
     * would change both.
     */
    private static final String userPart = StringUtils.charFromCode(117) + StringUtils.charFromCode(115)
            + StringUtils.charFromCode(101) + StringUtils.charFromCode(114);

    private static final String usersPart = StringUtils.charFromCode(117) + StringUtils.charFromCode(115)
            + StringUtils.charFromCode(101) + StringUtils.charFromCode(114) + StringUtils.charFromCode(115);

    /**
     * Joined only into groupUsersListUrl, where it sits between apiPart and usersPart.
     */
    private static final String groupsPart = StringUtils.charFromCode(103) + StringUtils.charFromCode(114)
            + StringUtils.charFromCode(111) + StringUtils.charFromCode(117) + StringUtils.charFromCode(112)
            + StringUtils.charFromCode(115);

    private static final String movePart = StringUtils.charFromCode(109) + StringUtils.charFromCode(111)
            + StringUtils.charFromCode(118) + StringUtils.charFromCode(101);

    /**
     * Middle segment of eleven of the public URLs. Changing it moves every item endpoint at once.
     */
    private static final String itemPart = StringUtils.charFromCode(105) + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(101) + StringUtils.charFromCode(109);

    /**
     * Last segment of three URLs: itemListUrl, fragmentListUrl and groupUsersListUrl.
     */
    private static final String listPart = StringUtils.charFromCode(108) + StringUtils.charFromCode(105)
            + StringUtils.charFromCode(115) + StringUtils.charFromCode(116);

    private static final String pathPart = StringUtils.charFromCode(112) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(116) + StringUtils.charFromCode(104);

    /**
     * Shared by contentGetUrl and contentStoreUrl, which differ only in their final segment.
     */
    private static final String contentPart = StringUtils.charFromCode(99) + StringUtils.charFromCode(111)
            + StringUtils.charFromCode(110) + StringUtils.charFromCode(116) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(110) + StringUtils.charFromCode(116);

    private static final String createPart = StringUtils.charFromCode(99) + StringUtils.charFromCode(114)
            + StringUtils.charFromCode(101) + StringUtils.charFromCode(97) + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(101);

    private static final String registerPart = StringUtils.charFromCode(114) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(103) + StringUtils.charFromCode(105) + StringUtils.charFromCode(115)
            + StringUtils.charFromCode(116) + StringUtils.charFromCode(101) + StringUtils.charFromCode(114);

    /**
     * A literal hyphen follows the first six calls, so the segment has two runs of code-built
     * characters around it.
     */
    private static final String publicKeysPart = StringUtils.charFromCode(112) + StringUtils.charFromCode(117)
            + StringUtils.charFromCode(98) + StringUtils.charFromCode(108) + StringUtils.charFromCode(105)
            + StringUtils.charFromCode(99) + "-" + StringUtils.charFromCode(107)
            + StringUtils.charFromCode(101) + StringUtils.charFromCode(121) + StringUtils.charFromCode(115);

    private static final String settingsPart = StringUtils.charFromCode(115) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(116) + StringUtils.charFromCode(116) + StringUtils.charFromCode(105)
            + StringUtils.charFromCode(110) + StringUtils.charFromCode(103) + StringUtils.charFromCode(115);

    private static final String geecoinsPart = StringUtils.charFromCode(103) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(101) + StringUtils.charFromCode(99) + StringUtils.charFromCode(111)
            + StringUtils.charFromCode(105) + StringUtils.charFromCode(110) + StringUtils.charFromCode(115);

    private static final String balancePart = StringUtils.charFromCode(98) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(108) + StringUtils.charFromCode(97) + StringUtils.charFromCode(110)
            + StringUtils.charFromCode(99) + StringUtils.charFromCode(101);

    /**
     * The hyphen here comes after seven calls; the pieces on either side are concatenated with no
     * separator of their own.
     */
    private static final String storageStatsPart = StringUtils.charFromCode(115) + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(111) + StringUtils.charFromCode(114) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(103) + StringUtils.charFromCode(101) + "-"
            + StringUtils.charFromCode(115) + StringUtils.charFromCode(116) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(116) + StringUtils.charFromCode(115);

    private static final String updatePart = StringUtils.charFromCode(117) + StringUtils.charFromCode(112)
            + StringUtils.charFromCode(100) + StringUtils.charFromCode(97) + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(101);

    /**
     * Repeats the six calls of updatePart before its hyphen, as updatePasswordPart does too, so
     * all three segments share a prefix. updatePart ends itemUpdateUrl, while this one ends
     * itemUpdateNoteUrl.
     */
    private static final String updateNotePart = StringUtils.charFromCode(117) + StringUtils.charFromCode(112)
            + StringUtils.charFromCode(100) + StringUtils.charFromCode(97) + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(101) + "-" + StringUtils.charFromCode(110)
            + StringUtils.charFromCode(111) + StringUtils.charFromCode(116) + StringUtils.charFromCode(101);

    private static final String updatePasswordPart = StringUtils.charFromCode(117) + StringUtils.charFromCode(112)
            + StringUtils.charFromCode(100) + StringUtils.charFromCode(97) + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(101) + "-" + StringUtils.charFromCode(112)
            + StringUtils.charFromCode(97) + StringUtils.charFromCode(115) + StringUtils.charFromCode(115)
            + StringUtils.charFromCode(119) + StringUtils.charFromCode(111) + StringUtils.charFromCode(114)
            + StringUtils.charFromCode(100);

    private static final String changeEmailPart = StringUtils.charFromCode(99) + StringUtils.charFromCode(104)
            + StringUtils.charFromCode(97) + StringUtils.charFromCode(110) + StringUtils.charFromCode(103)
            + StringUtils.charFromCode(101) + "-" + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(109) + StringUtils.charFromCode(97) + StringUtils.charFromCode(105)
            + StringUtils.charFromCode(108);

    private static final String notificationsPart = StringUtils.charFromCode(110) + StringUtils.charFromCode(111)
            + StringUtils.charFromCode(116) + StringUtils.charFromCode(105) + StringUtils.charFromCode(102)
            + StringUtils.charFromCode(105) + StringUtils.charFromCode(99) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(116) + StringUtils.charFromCode(105) + StringUtils.charFromCode(111)
            + StringUtils.charFromCode(110) + StringUtils.charFromCode(115);

    private static final String sehvisesPart = StringUtils.charFromCode(115) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(104) + StringUtils.charFromCode(118) + StringUtils.charFromCode(105)
            + StringUtils.charFromCode(115) + StringUtils.charFromCode(101) + StringUtils.charFromCode(115);

    /**
     * Contains two literal underscores, each placed between separate runs of charFromCode calls.
     */
    private static final String markAsReadPart = StringUtils.charFromCode(109) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(114) + StringUtils.charFromCode(107) + "_"
            + StringUtils.charFromCode(97) + StringUtils.charFromCode(115) + "_"
            + StringUtils.charFromCode(114) + StringUtils.charFromCode(101) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(100);

    private static final String revokeAccessPart = StringUtils.charFromCode(114) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(118) + StringUtils.charFromCode(111) + StringUtils.charFromCode(107)
            + StringUtils.charFromCode(101) + "-" + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(99) + StringUtils.charFromCode(99) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(115) + StringUtils.charFromCode(115);

    private static final String descendantsPart = StringUtils.charFromCode(100) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(115) + StringUtils.charFromCode(99) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(110) + StringUtils.charFromCode(100) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(110) + StringUtils.charFromCode(116) + StringUtils.charFromCode(115);

    private static final String sharePart = StringUtils.charFromCode(115) + StringUtils.charFromCode(104)
            + StringUtils.charFromCode(97) + StringUtils.charFromCode(114) + StringUtils.charFromCode(101);

    private static final String deletePart = StringUtils.charFromCode(100) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(108) + StringUtils.charFromCode(101) + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(101);

    private static final String fragmentPart = StringUtils.charFromCode(102) + StringUtils.charFromCode(114)
            + StringUtils.charFromCode(97) + StringUtils.charFromCode(103) + StringUtils.charFromCode(109)
            + StringUtils.charFromCode(101) + StringUtils.charFromCode(110) + StringUtils.charFromCode(116);

    private static final String storePart = StringUtils.charFromCode(115) + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(111) + StringUtils.charFromCode(114) + StringUtils.charFromCode(101);

    private static final String copyPart = StringUtils.charFromCode(99) + StringUtils.charFromCode(111)
            + StringUtils.charFromCode(112) + StringUtils.charFromCode(121);

    private static final String timestampPart = StringUtils.charFromCode(116) + StringUtils.charFromCode(105)
            + StringUtils.charFromCode(109) + StringUtils.charFromCode(101) + StringUtils.charFromCode(115)
            + StringUtils.charFromCode(116) + StringUtils.charFromCode(97) + StringUtils.charFromCode(109)
            + StringUtils.charFromCode(112);

    /**
     * Has two literal hyphens, which split the segment into three runs of calls.
     */
    private static final String sharedForMePart = StringUtils.charFromCode(115) + StringUtils.charFromCode(104)
            + StringUtils.charFromCode(97) + StringUtils.charFromCode(114) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(100) + "-" + StringUtils.charFromCode(102)
            + StringUtils.charFromCode(111) + StringUtils.charFromCode(114) + "-"
            + StringUtils.charFromCode(109) + StringUtils.charFromCode(101);

    private static final String sharedByMePart = StringUtils.charFromCode(115) + StringUtils.charFromCode(104)
            + StringUtils.charFromCode(97) + StringUtils.charFromCode(114) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(100) + "-" + StringUtils.charFromCode(98)
            + StringUtils.charFromCode(121) + "-" + StringUtils.charFromCode(109)
            + StringUtils.charFromCode(101);

    /**
     * Three literal hyphens split this segment into four runs of calls, the most of any segment
     * here.
     */
    private static final String sharedUpdatedAtPart = StringUtils.charFromCode(115) + StringUtils.charFromCode(104)
            + StringUtils.charFromCode(97) + StringUtils.charFromCode(114) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(100) + "-" + StringUtils.charFromCode(117)
            + StringUtils.charFromCode(112) + StringUtils.charFromCode(100) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(116) + StringUtils.charFromCode(101) + StringUtils.charFromCode(100)
            + "-" + StringUtils.charFromCode(97) + StringUtils.charFromCode(116);

    private static final String assignPart = StringUtils.charFromCode(97) + StringUtils.charFromCode(115)
            + StringUtils.charFromCode(115) + StringUtils.charFromCode(105) + StringUtils.charFromCode(103)
            + StringUtils.charFromCode(110);

    private static final String cloudMessagingPart = StringUtils.charFromCode(99) + StringUtils.charFromCode(108)
            + StringUtils.charFromCode(111) + StringUtils.charFromCode(117) + StringUtils.charFromCode(100)
            + "-" + StringUtils.charFromCode(109) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(115) + StringUtils.charFromCode(115) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(103) + StringUtils.charFromCode(105) + StringUtils.charFromCode(110)
            + StringUtils.charFromCode(103);

    private static final String saveHashPart = StringUtils.charFromCode(115) + StringUtils.charFromCode(97)
            + StringUtils.charFromCode(118) + StringUtils.charFromCode(101) + "-"
            + StringUtils.charFromCode(104) + StringUtils.charFromCode(97) + StringUtils.charFromCode(115)
            + StringUtils.charFromCode(104);

    private static final String searchPart = StringUtils.charFromCode(115) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(97) + StringUtils.charFromCode(114) + StringUtils.charFromCode(99)
            + StringUtils.charFromCode(104);

    private static final String trueFlagPart = StringUtils.charFromCode(61) + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(114) + StringUtils.charFromCode(117) + StringUtils.charFromCode(101);

    /**
     * A literal hyphen after three calls; the segment is the last part of itemKeyTokenUrl.
     */
    private static final String keyTokenPart = StringUtils.charFromCode(107) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(121) + "-" + StringUtils.charFromCode(116)
            + StringUtils.charFromCode(111) + StringUtils.charFromCode(107) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(110);

    private static final String submitPart = StringUtils.charFromCode(115) + StringUtils.charFromCode(117)
            + StringUtils.charFromCode(98) + StringUtils.charFromCode(109) + StringUtils.charFromCode(105)
            + StringUtils.charFromCode(116);

    private static final String feedbackPart = StringUtils.charFromCode(102) + StringUtils.charFromCode(101)
            + StringUtils.charFromCode(101) + StringUtils.charFromCode(100) + StringUtils.charFromCode(98)
            + StringUtils.charFromCode(97) + StringUtils.charFromCode(99) + StringUtils.charFromCode(107);

    /**
     * Private, non-final and without an initializer, so under Java's defaults it holds null until
     * code in this class assigns it; the same holds for each private URL field declared this way
     * below.
     */
    private static String androidRegisterUrl;
    private static String oauthAccessTokenUrl;
    /**
     * Three segments joined by two separators, with no leading separator and no host. The result
     * is a relative path that only becomes a full address once a caller prepends a root.
     */
    public static final String credentialsUrl = apiPart + pathSeparator + oauthPart + pathSeparator + userCredentialsPart;
    private static String userRegisterUrl;
    private static String publicKeysUrl;
    private static String geecoinsBalanceUrl;
    private static String storageStatsUrl;
    private static String userUpdateUrl;
    private static String updatePasswordUrl;
    private static String changeEmailUrl;
    private static String notificationsGetUrl;
    private static String sehvisesGetUrl;
    private static String markAsReadUrl;
    private static String revokeAccessUrl;
    /**
     * First of the item URLs. Each of them is apiPart, separator, itemPart, separator and a final
     * segment, so they differ only in that last segment.
     */
    public static final String itemListUrl = apiPart + pathSeparator + itemPart + pathSeparator + listPart;
    private static String groupItemListUrl;
    private static String itemPathUrl;
    public static final String itemCreateUrl = apiPart + pathSeparator + itemPart + pathSeparator + createPart;
    public static final String itemKeyTokenUrl = apiPart + pathSeparator + itemPart + pathSeparator + keyTokenPart;
    public static final String itemSubmitUrl = apiPart + pathSeparator + itemPart + pathSeparator + submitPart;
    public static final String itemGetUrl = apiPart + pathSeparator + itemPart + pathSeparator + getPart;
    public static final String itemUpdateUrl = apiPart + pathSeparator + itemPart + pathSeparator + updatePart;
    public static final String itemUpdateNoteUrl = apiPart + pathSeparator + itemPart + pathSeparator + updateNotePart;
    public static final String itemDescendantsUrl = apiPart + pathSeparator + itemPart + pathSeparator + descendantsPart;
    private static String itemShareUrl;
    public static final String itemDeleteUrl = apiPart + pathSeparator + itemPart + pathSeparator + deletePart;
    /**
     * Follows the item pattern but uses fragmentPart in the middle; it shares its final segment
     * with itemListUrl.
     */
    public static final String fragmentListUrl = apiPart + pathSeparator + fragmentPart + pathSeparator + listPart;
    /**
     * getPart also ends itemGetUrl, so this URL and that one differ only in the middle segment.
     */
    public static final String contentGetUrl = apiPart + pathSeparator + contentPart + pathSeparator + getPart;
    public static final String contentStoreUrl = apiPart + pathSeparator + contentPart + pathSeparator + storePart;
    public static final String itemCopyUrl = apiPart + pathSeparator + itemPart + pathSeparator + copyPart;
    private static String settingsUrl;
    private static String getUserUrl;
    public static final String itemAllUrl = apiPart + pathSeparator + itemPart + pathSeparator + allPart;
    private static String saveHashSearchUrl;
    private static String sharedUpdatedAtSearchUrl;
    private static String itemMoveUrl;
    /**
     * The only public URL that starts with assetsPart instead of apiPart. Code that assumes every
     * constant begins with the api segment would mishandle this one.
     */
    public static final String appVersionUrl = assetsPart + pathSeparator + appPart + pathSeparator + versionPart;
    /**
     * Four segments and three separators, the longest public URL. The path nests usersPart under
     * groupsPart before the shared list segment.
     */
    public static final String groupUsersListUrl = apiPart + pathSeparator + groupsPart + pathSeparator + usersPart + pathSeparator + listPart;
    private static String feedbackUrl;
    private static String timestampCreateUrl;
    private static String timestampListUrl;
    /**
     * Absolute, with scheme and host, unlike the relative constants. The trailing slash means an
     * identifier appended directly becomes the last path segment.
     */
    private static String txExplorerUrl = "https://ropsten.etherscan.io/tx/";
    private static String sharedForMeUrl;
    private static String sharedByMeUrl;
    private static String cloudMessagingAssignUrl;
    /**
     * HTTP method names are case-sensitive, so these literals must stay upper case. Both fields
     * are non-final, so code in this class could replace them.
     */
    private static String httpPostMethod = "POST";
    private static String httpGetMethod = "GET";
    /**
     * Plain literals rather than values assembled from charFromCode. They are compared or sent
     * exactly as written, so even a change of case would alter them.
     */
    private static String serverErrorCode = "server_error";
    private static String invalidCredentialsError = "invalid_username_or_password";

    /**
     * Like the other keys below, this is a direct literal and takes no part in the
     * segment-building scheme.
     */
    private static String errorKey = "error";

    private static String accessTokenKey = "access_token";

    private static String nicknameKey = "nickname";

    /**
     * The three RSA names share a prefix, and rsaPublicMainKeyName begins with rsaPublicKeyName. A
     * prefix or startsWith test on the shorter public name would therefore also match the main
     * one.
     */
    private static String rsaPrivateKeyName = "rsa_private";

    private static String rsaPublicKeyName = "rsa_public";

    private static String rsaPublicMainKeyName = "rsa_public_main";

    /**
     * The value of uidKey ends with this value. A suffix or substring test against idKey would
     * also match uidKey, so exact comparison keeps the two apart.
     */
    private static String idKey = "id";

    private static String uidKey = "uid";

    /**
     * Holds the name under which an encrypted password value is keyed; the value is a literal with
     * an underscore.
     */
    private static String encryptedPasswordKey = "enc_password";

    /**
     * Written as one literal with an embedded slash instead of segments joined by pathSeparator.
     * It has no leading slash, so it has the same relative form as the composite URLs.
     */
    private static String oauthAuthorizePath = "oauth/authorize";

    /**
     * A literal with two embedded slashes and no leading one, so, like the other relative paths,
     * it can be appended directly to a root that ends in a slash.
     */
    private static String accessTokenPath = "api/oauth/access_token";
}
