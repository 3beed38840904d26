package oracle.apps.bi.extractservice.oauth;

/**
 * The Class OAuthConstant.
 */
public class OAuthConstant {

	/** The Constant STR_COMMA. */
	public static final String STR_COMMA = ",";

	/** The Constant STR_AUTH_SCHEME. */
	public static final String STR_AUTH_SCHEME = "AUTH_SCHEME";

	/** The Constant AUTH_SCHEME_OAUTH. */
	public static final String AUTH_SCHEME_OAUTH = "OAUTH";

	/** The Constant AUTH_SCHEME_TOKEN. */
	public static final String AUTH_SCHEME_TOKEN = "JWT_TOKEN";

	/** The Constant AUTH_SCHEME_BASIC. */
	public static final String AUTH_SCHEME_BASIC = "BASICAUTH";

	/** The Constant KEY_USERNAME. */
	public static final String KEY_USERNAME = "USERNAME";

	/** The Constant KEY_PASSWORD. */
	public static final String KEY_PASSWORD = "PASSWORD";

	/** The Constant STR_PVT_KEY. */
	public static final String STR_PVT_KEY = "PRIVATE_KEY";

	/** The Constant REST_API_MAX_IN_MEMORY_SIZE_50MB_IN_BYTES. */
	public static final int REST_API_MAX_IN_MEMORY_SIZE_50MB_IN_BYTES = 50 * 1024 * 1024;

	/** The Constant KEY_OAUTH_URL. */
	public static final String KEY_OAUTH_URL = "oauth_url";

	/** The Constant KEY_HTTP_TYPE. */
	public static final String KEY_HTTP_TYPE = "http_type";

	/** The Constant KEY_BODY_ATTRIBUTES. */
	public static final String KEY_BODY_ATTRIBUTES = "body_attributes";

	/** The Constant KEY_HEADER_ATTRIBUTES. */
	public static final String KEY_HEADER_ATTRIBUTES = "header_attributes";

	/** The Constant KEY_JWT_TOKEN_REQUIRED. */
	public static final String KEY_JWT_TOKEN_REQUIRED = "jwt_token_required";

	/** The Constant KEY_JWT_CLAIM_ATTRIBUTES. */
	public static final String KEY_JWT_CLAIM_ATTRIBUTES = "jwt_claim_attributes";

	/** The Constant KEY_AUTHORIZATION. */
	public static final String KEY_AUTHORIZATION = "Authorization";

	/** The Constant STR_COLON. */
	public static final CharSequence STR_COLON = ":";

	/** The Constant STR_BASIC. */
	public static final String STR_BASIC = "Basic";

	/** The Constant STR_BEARER. */
	public static final String STR_BEARER = "Bearer";

	/** The Constant STR_ASSERTION. */
	public static final String STR_ASSERTION = "assertion";

	/** The Constant STR_GET. */
	public static final String STR_GET = "get";

}
