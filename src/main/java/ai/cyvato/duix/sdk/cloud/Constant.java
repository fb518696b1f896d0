/*
 * Re-exports the build's version code and name, and defines four distinct negative sub-type codes,
 * -1001 to -1004, named for network, HTTP, parse and result errors.
 */
package ai.cyvato.duix.sdk.cloud;

public class Constant {

    public static final int VERSION_CODE = BuildConfig.VERSION_CODE;
    public static final String VERSION_NAME = BuildConfig.VERSION_NAME;

    public static final int SUBTYPE_CODE_NETWORK_ERROR = -1001;
    public static final int SUBTYPE_CODE_HTTP_ERROR = -1002;
    public static final int SUBTYPE_CODE_PARSE_ERROR = -1003;
    public static final int SUBTYPE_CODE_RESULT_ERROR = -1004;
}
