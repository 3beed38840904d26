/*
 * Produces an access credential from a Properties bag, choosing by the AUTH_SCHEME property among
 * an encoded username:password pair, a self-signed JWT, or a request to an OAuth token endpoint.
 * Both public methods follow the same three-way branch. authenticate sends the token request
 * through a caller-supplied WebClient. authenticateOTM instead passes the token URL's base and a
 * proxy flag to HttpRequestUtil, and strips "_header" and "_body" suffixes from attribute names.
 * Both use buildJwtToken for signing and the injected HttpRequestUtil for HTTP; the bean is
 * prototype-scoped, so Spring creates a new instance for each lookup or injection.
 */
package oracle.apps.bi.extractservice.oauth;

import com.nimbusds.jose.JOSEException;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import oracle.apps.bi.extractservice.crypto.JWTHelper;
import oracle.apps.bi.extractservice.crypto.JWTInput;
import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.util.ExtractUtil;
import oracle.apps.bi.extractservice.util.HttpRequestUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The Class ExtractorOAuth.
 */
@Component
@Scope("prototype")
public class ExtractorOAuth {

	/** The http util. */
	@Autowired
	@Qualifier("httpRequestUtil")
	HttpRequestUtil httpUtil;

	/**
	 * Authenticate.
	 *
	 * @param properties the properties
	 * @param webClient  the web client
	 * @return the auth response
	 */
	public AuthResponse authenticate(final Properties properties, final WebClient webClient) {
		// Starts empty. The basic and JWT branches fill in only the access token, while the OAuth
		// branch replaces the whole object with the endpoint's response.
		AuthResponse authResponse = new AuthResponse();
		// Any value other than BASICAUTH or JWT_TOKEN, including null when the property is absent,
		// falls through to the OAuth endpoint branch.
		final String authScheme = properties.getProperty(OAuthConstant.STR_AUTH_SCHEME);
		MultiValueMap<String, String> bodyMap = new LinkedMultiValueMap<>();

		if (OAuthConstant.AUTH_SCHEME_BASIC.equals(authScheme)) {
			// Basic Auth
			final String username = properties.getProperty(OAuthConstant.KEY_USERNAME);
			final String userPassword = properties.getProperty(OAuthConstant.KEY_PASSWORD);

			// String concatenation turns a missing property into the text "null", so USERNAME=u
			// with no PASSWORD gives "u:null".
			final String auth = username + OAuthConstant.STR_COLON + userPassword;
			// The encoded pair itself becomes the access token, and no network call is made.
			authResponse.setAccessToken(ExtractUtil.encodeString(auth));
		} else if (OAuthConstant.AUTH_SCHEME_TOKEN.equals(authScheme)) {

			final Map<String, Object> claimSet = new HashMap<>();
			// This is a comma-separated list of property names, and each named property's value
			// becomes a claim of the same name.
			final String jwtClaimAttributes = properties.getProperty(OAuthConstant.KEY_JWT_CLAIM_ATTRIBUTES);
			if (StringUtils.isNotBlank(jwtClaimAttributes)) {
				// Claim names are trimmed, so "a, b" names the claims "a" and "b".
				final String[] jwtClaimsArray = jwtClaimAttributes.split(OAuthConstant.STR_COMMA);
				for (final String key : jwtClaimsArray) {
					// A listed name with no matching property becomes a claim with a null value
					// rather than being skipped.
					final String value = properties.getProperty(key.trim());
					claimSet.put(key.trim(), value);
				}
			}
			// buildJwtToken adds jti and exp to this map and throws DataExtractException when
			// PRIVATE_KEY is blank.
			final String jwtToken = buildJwtToken(properties, claimSet);
			authResponse.setAccessToken(jwtToken);
		} else {
			// OAuth
			final LinkedMultiValueMap<String, String> headerMap = new LinkedMultiValueMap<>();
			// Both lists name properties, separated by commas, whose values become request headers
			// and body or query parameters under the trimmed names.
			final String headerAttributes = properties.getProperty(OAuthConstant.KEY_HEADER_ATTRIBUTES);
			final String bodyAttributes = properties.getProperty(OAuthConstant.KEY_BODY_ATTRIBUTES);
			if (StringUtils.isNotBlank(headerAttributes)) {
				final String[] headerAttributesArray = headerAttributes.split(OAuthConstant.STR_COMMA);
				for (final String key : headerAttributesArray) {

					String value = properties.getProperty(key.trim());
					// Authorization is handled specially: its own property lists further property
					// names, and their values are joined with colons and encoded after "Basic ".
					// For example, Authorization=client_id,client_secret yields "Basic " followed
					// by the encoding of "id:secret".
					if (OAuthConstant.KEY_AUTHORIZATION.equalsIgnoreCase(key.trim())) {
						final List<String> authValues = new LinkedList<>();
						// Whenever Authorization is listed in header_attributes, the Authorization
						// property must also be set, because its value is split without a null
						// check.
						final String authorizationAttributes = properties
								.getProperty(OAuthConstant.KEY_AUTHORIZATION);
						final String[] authorizationAttributesArray = authorizationAttributes
								.split(OAuthConstant.STR_COMMA);
						for (final String aKey : authorizationAttributesArray) {
							authValues.add(properties.getProperty(aKey.trim()));
						}
						value = OAuthConstant.STR_BASIC + " " + ExtractUtil
								.encodeString(String.join(OAuthConstant.STR_COLON, authValues));
					}
					// put replaces any earlier entry, so a name listed twice keeps only its last
					// value.
					headerMap.put(key.trim(), Collections.singletonList(value));
				}
			}

			if (StringUtils.isNotBlank(bodyAttributes)) {
				final String[] bodyAttributesArray = bodyAttributes.split(OAuthConstant.STR_COMMA);
				for (final String key : bodyAttributesArray) {
					final String value = properties.getProperty(key.trim());
					bodyMap.put(key.trim(), Collections.singletonList(value));
				}
			}

			// Boolean.valueOf is true only for "true" in any letter case, so an absent or
			// different value skips the assertion.
			final boolean isJwt = Boolean.valueOf(properties.getProperty(OAuthConstant.KEY_JWT_TOKEN_REQUIRED));
			if (isJwt) {
				final Map<String, Object> claimSet = new HashMap<>();
				final String jwtClaimAttributes = properties.getProperty(OAuthConstant.KEY_JWT_CLAIM_ATTRIBUTES);
				if (StringUtils.isNotBlank(jwtClaimAttributes)) {
					final String[] jwtClaimsArray = jwtClaimAttributes.split(OAuthConstant.STR_COMMA);
					for (final String key : jwtClaimsArray) {
						final String value = properties.getProperty(key.trim());
						claimSet.put(key.trim(), value);
					}
				}
				final String jwtToken = buildJwtToken(properties, claimSet);
				// The signed JWT travels as the assertion parameter, next to the configured body
				// attributes.
				bodyMap.put(OAuthConstant.STR_ASSERTION, Collections.singletonList(jwtToken));
			}

			final String tokenUrl = properties.getProperty(OAuthConstant.KEY_OAUTH_URL);
			final String httpType = properties.getProperty(OAuthConstant.KEY_HTTP_TYPE);

			try {
				// Only the path of oauth_url is passed along with the caller's WebClient. A
				// malformed URL is reported as DataExtractException below.
				final String urlPath = ExtractUtil.getUrlPath(tokenUrl);

				// If http_type is "get" in any letter case, the body map is sent as query
				// parameters on a GET; any other value, including none, posts it as a form.
				if (OAuthConstant.STR_GET.equalsIgnoreCase(httpType)) {
					final String subUrl = UriComponentsBuilder.fromPath(urlPath).queryParams(bodyMap).build().toUriString();
					authResponse = httpUtil.doWebClientGet(webClient, subUrl, AuthResponse.class, headerMap);
				} else {
					authResponse = httpUtil.doWebClientPostForm(webClient, urlPath, AuthResponse.class, headerMap, bodyMap);
				}

			} catch (final MalformedURLException e) {
				throw new DataExtractException("Error in OAuth while url parsing");
			}

		}
		// In the OAuth branch, this is the object HttpRequestUtil returned for AuthResponse.class.
		return authResponse;
	}

	/**
	 * Authenticate against the token endpoint from the properties, stripping the
	 * "_header" and "_body" suffixes from attribute names.
	 *
	 * @param properties the properties
	 * @return the auth response
	 */
	public AuthResponse authenticateOTM(final Properties properties) {
		AuthResponse authResponse = new AuthResponse();
		final String authScheme = properties.getProperty(OAuthConstant.STR_AUTH_SCHEME);
		MultiValueMap<String, String> bodyMap = new LinkedMultiValueMap<>();

		// The basic and JWT_TOKEN branches match authenticate; only the OAuth branch below
		// differs.
		if (OAuthConstant.AUTH_SCHEME_BASIC.equals(authScheme)) {
			// Basic Auth
			final String username = properties.getProperty(OAuthConstant.KEY_USERNAME);
			final String userPassword = properties.getProperty(OAuthConstant.KEY_PASSWORD);

			final String auth = username + OAuthConstant.STR_COLON + userPassword;
			authResponse.setAccessToken(ExtractUtil.encodeString(auth));
		} else if (OAuthConstant.AUTH_SCHEME_TOKEN.equals(authScheme)) {

			final Map<String, Object> claimSet = new HashMap<>();
			final String jwtClaimAttributes = properties.getProperty(OAuthConstant.KEY_JWT_CLAIM_ATTRIBUTES);
			if (StringUtils.isNotBlank(jwtClaimAttributes)) {
				final String[] jwtClaimsArray = jwtClaimAttributes.split(OAuthConstant.STR_COMMA);
				for (final String key : jwtClaimsArray) {
					final String value = properties.getProperty(key.trim());
					claimSet.put(key.trim(), value);
				}
			}
			final String jwtToken = buildJwtToken(properties, claimSet);
			authResponse.setAccessToken(jwtToken);
		} else {
			// OAuth
			final LinkedMultiValueMap<String, String> headerMap = new LinkedMultiValueMap<>();
			final String headerAttributes = properties.getProperty(OAuthConstant.KEY_HEADER_ATTRIBUTES);
			final String bodyAttributes = properties.getProperty(OAuthConstant.KEY_BODY_ATTRIBUTES);
			if (StringUtils.isNotBlank(headerAttributes)) {
				final String[] headerAttributesArray = headerAttributes.split(OAuthConstant.STR_COMMA);
				for (String key : headerAttributesArray) {

					// The lookup uses the full listed name. For example, listing client_id_header
					// reads the property client_id_header but sends the header client_id.
					String value = properties.getProperty(key.trim());
					// This check sees the trimmed name before the suffix is removed, so
					// Authorization_header is not treated as a list of Basic credential parts.
					if (OAuthConstant.KEY_AUTHORIZATION.equalsIgnoreCase(key.trim())) {
						final List<String> authValues = new LinkedList<>();
						final String authorizationAttributes = properties
								.getProperty(OAuthConstant.KEY_AUTHORIZATION);
						final String[] authorizationAttributesArray = authorizationAttributes
								.split(OAuthConstant.STR_COMMA);
						for (final String aKey : authorizationAttributesArray) {
							authValues.add(properties.getProperty(aKey.trim()));
						}
						value = OAuthConstant.STR_BASIC + " " + ExtractUtil.encodeString(String.join(OAuthConstant.STR_COLON, authValues));
					}
					// The suffix test runs before trimming, so a token with a trailing space, such
					// as "x_header ", keeps its suffix after trim.
					if(key.endsWith("_header")) {
						key= StringUtils.removeEnd(key, "_header") ;
					}
					headerMap.put(key.trim(), Collections.singletonList(value));
				}
			}

			if (StringUtils.isNotBlank(bodyAttributes)) {
				final String[] bodyAttributesArray = bodyAttributes.split(OAuthConstant.STR_COMMA);
				for (String key : bodyAttributesArray) {
					// For example, grant_type_body reads the property grant_type_body but is sent
					// as grant_type.
					final String value = properties.getProperty(key.trim());
					if(key.endsWith("_body")) {
						key= StringUtils.removeEnd(key, "_body") ;
					}
					bodyMap.put(key.trim(), Collections.singletonList(value));
				}
			}

			final boolean isJwt = Boolean.valueOf(properties.getProperty(OAuthConstant.KEY_JWT_TOKEN_REQUIRED));
			if (isJwt) {
				final Map<String, Object> claimSet = new HashMap<>();
				final String jwtClaimAttributes = properties.getProperty(OAuthConstant.KEY_JWT_CLAIM_ATTRIBUTES);
				if (StringUtils.isNotBlank(jwtClaimAttributes)) {
					final String[] jwtClaimsArray = jwtClaimAttributes.split(OAuthConstant.STR_COMMA);
					for (final String key : jwtClaimsArray) {
						final String value = properties.getProperty(key.trim());
						claimSet.put(key.trim(), value);
					}
				}
				final String jwtToken = buildJwtToken(properties, claimSet);
				bodyMap.put(OAuthConstant.STR_ASSERTION, Collections.singletonList(jwtToken));
			}

			final String tokenUrl = properties.getProperty(OAuthConstant.KEY_OAUTH_URL);
			final String httpType = properties.getProperty(OAuthConstant.KEY_HTTP_TYPE);

			try {
				// Unlike authenticate, this method derives the base URL itself and passes it with
				// the path, so no caller WebClient is needed.
				final String baseUrl = ExtractUtil.getBaseUrl(tokenUrl);
				final String urlPath = ExtractUtil.getUrlPath(tokenUrl);

				if (OAuthConstant.STR_GET.equalsIgnoreCase(httpType)) {
					final String subUrl = UriComponentsBuilder.fromPath(urlPath).queryParams(bodyMap).build().toUriString();
					// isProxyRequired reads the same properties to decide the proxy flag that is
					// handed to HttpRequestUtil.
					authResponse = httpUtil.doWebClientGet(baseUrl, subUrl, AuthResponse.class, headerMap,
							ExtractUtil.isProxyRequired(properties));
				} else {
					authResponse = httpUtil.doWebClientPostForm(baseUrl, urlPath, AuthResponse.class, headerMap, bodyMap, ExtractUtil.isProxyRequired(properties));
				}

			} catch (final MalformedURLException e) {
				throw new DataExtractException("Error in OAuth while url parsing");
			}

		}
		return authResponse;
	}
	
	/**
	 * Builds the jwt token.
	 *
	 * @param properties the properties
	 * @param claimSet   the claim set
	 * @return the string
	 */
	private String buildJwtToken(final Properties properties, final Map<String, Object> claimSet) {

		// The key is checked before any claim is touched, so a blank key fails at once with
		// DataExtractException.
		final String privateKey = properties.getProperty(OAuthConstant.STR_PVT_KEY);
		if (StringUtils.isBlank(privateKey)) {
			throw new DataExtractException("Error in OAuth Jwt token generation PRIVATE_KEY is not provided");
		}
		final JWTInput jwtInput = new JWTInput();
		jwtInput.setPrivateKey(privateKey);
		final long nowMillis = System.currentTimeMillis();
		// token expires two minutes from now
		final Date expiryAt = new Date(nowMillis + 120000L);
		// These puts write into the caller's map and overwrite any configured jti or exp. Each
		// call gets a fresh random jti; for example, now = 1,000,000 ms gives an exp Date of
		// 1,120,000 ms.
		claimSet.put("jti", UUID.randomUUID().toString());
		claimSet.put("exp", expiryAt);

		jwtInput.setClaimMap(claimSet);
		try {
			// Signing is done by the shared JWTHelper instance, and a JOSEException is wrapped
			// with its cause in DataExtractException.
			return JWTHelper.INSTANCE.generateJWTTokenV1(jwtInput);
		} catch (final JOSEException e) {
			throw new DataExtractException("Error in OAuth Jwt token generation", e);
		}
	}

	/**
	 * Gets the http request util.
	 *
	 * @return the httpUtil
	 */
	public HttpRequestUtil getHttpRequestUtil() {
		// Returns the injected helper, so callers can reuse the same HttpRequestUtil this bean
		// uses.
		return httpUtil;
	}

	

}
