package oracle.apps.bi.extractservice.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.apps.bi.extractservice.common.config.WebClientConfig;
import oracle.apps.bi.extractservice.crypto.TestKeys;
import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.util.HttpRequestUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.reactive.function.client.WebClient;

import stubs.oauth.TokenServer;

/**
 * Runs the real beans against a local token server, so the HTTP paths are exercised end to end.
 */
class ExtractorOAuthTest {

    private static final String CLIENT_ID = "extract-client";
    private static final String CLIENT_SECRET = "s3cret";

    private static TokenServer tokenServer;
    private static AnnotationConfigApplicationContext context;
    private static String tokenBase;
    private ExtractorOAuth oauth;
    private WebClient webClient;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getPort.
        tokenServer = TokenServer.start(0, CLIENT_ID, CLIENT_SECRET);
        tokenBase = "http://127.0.0.1:" + tokenServer.getPort();
        context = new AnnotationConfigApplicationContext(WebClientConfig.class, HttpRequestUtil.class, ExtractorOAuth.class);
    }

    @AfterAll
    static void stop() {
        // The context closes before the server it calls.
        context.close();
        tokenServer.close();
    }

    @BeforeEach
    void beans() {
        oauth = context.getBean(ExtractorOAuth.class);
        // Built through webClientBuilder so the status filter turns error responses into
        // exceptions; the null headers are skipped.
        webClient = oauth.getHttpRequestUtil().webClientBuilder(tokenBase, null, false).build();
    }

    /**
     * Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Properties props(String... keysAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    @Test
    void basicAuthEncodesUserAndPassword() {
        // BASICAUTH needs no server call; the token is base64 of "user:password".
        AuthResponse response = oauth.authenticate(props("AUTH_SCHEME", "BASICAUTH", "USERNAME", "scott", "PASSWORD", "tiger"),
                webClient);

        assertEquals("scott:tiger", new String(Base64.getDecoder().decode(response.getAccessToken()), StandardCharsets.UTF_8));
    }

    @Test
    void jwtTokenIsSignedWithPrivateKeyAndCarriesNamedClaims() throws Exception {
        // jwt_claim_attributes names the properties that are copied into claims.
        Properties properties = props("AUTH_SCHEME", "JWT_TOKEN", "PRIVATE_KEY", TestKeys.PRIVATE_PEM,
                "jwt_claim_attributes", "iss,sub", "iss", "extract-client", "sub", "scott");

        SignedJWT jwt = SignedJWT.parse(oauth.authenticate(properties, webClient).getAccessToken());

        assertTrue(jwt.verify(new RSASSAVerifier((RSAPublicKey) TestKeys.PAIR.getPublic())));
        JWTClaimsSet claims = jwt.getJWTClaimsSet();
        assertEquals("extract-client", claims.getIssuer());
        assertEquals("scott", claims.getSubject());
        // jti and exp are present even though they are not listed.
        assertNotNull(claims.getJWTID());
        assertTrue(claims.getExpirationTime().getTime() > System.currentTimeMillis());

        // a claim list with a space after each comma names the same claims, in both calls
        properties.setProperty("jwt_claim_attributes", "iss, sub");
        for (AuthResponse response : List.of(oauth.authenticate(properties, webClient), oauth.authenticateOTM(properties))) {
            JWTClaimsSet spaced = SignedJWT.parse(response.getAccessToken()).getJWTClaimsSet();
            // Exactly these four claims, so no issue time is added.
            assertEquals(Set.of("iss", "sub", "jti", "exp"), spaced.getClaims().keySet());
            assertEquals("scott", spaced.getSubject());
        }
    }

    @Test
    void formPostWithBasicHeaderGetsTokenAndWrongSecretFails() {
        Properties properties = props("AUTH_SCHEME", "OAUTH", "oauth_url", tokenBase + "/oauth2/v1/token", "http_type", "post",
                "header_attributes", "Authorization", "Authorization", "CLIENT_ID,CLIENT_SECRET",
                "CLIENT_ID", CLIENT_ID, "CLIENT_SECRET", CLIENT_SECRET,
                "body_attributes", "grant_type", "grant_type", "client_credentials");

        String first = oauth.authenticate(properties, webClient).getAccessToken();
        assertNotNull(first);
        // Two calls must yield different tokens, so no token is reused between calls.
        assertNotEquals(first, oauth.authenticate(properties, webClient).getAccessToken());

        properties.setProperty("CLIENT_SECRET", "wrong");
        DataExtractException e = assertThrows(DataExtractException.class, () -> oauth.authenticate(properties, webClient));
        // 401 is a 4xx, so it raises DataExtractException at once, with the status in its message.
        assertTrue(e.getMessage().contains("statusCode: 401"), e.getMessage());
    }

    @Test
    void getSendsBodyAttributesAsQuery() {
        // GET is upper case here and post is lower case above; both are accepted.
        Properties properties = props("AUTH_SCHEME", "OAUTH", "oauth_url", tokenBase + "/oauth2/v1/token", "http_type", "GET",
                "body_attributes", "grant_type,client_id,client_secret", "grant_type", "client_credentials",
                "client_id", CLIENT_ID, "client_secret", CLIENT_SECRET);

        assertNotNull(oauth.authenticate(properties, webClient).getAccessToken());
    }

    @Test
    void authenticateOtmPostsToTokenUrlPortWithSuffixesRemoved() {
        // authenticateOTM takes no WebClient; the body property names end in _body, unlike in
        // getSendsBodyAttributesAsQuery.
        Properties properties = props("AUTH_SCHEME", "OAUTH", "oauth_url", tokenBase + "/oauth2/v1/token",
                "SOURCE_TYPE", "MYSQL", "mysql.extract.proxy.required", "false",
                "body_attributes", "client_id_body,client_secret_body,grant_type",
                "client_id_body", CLIENT_ID, "client_secret_body", CLIENT_SECRET, "grant_type", "client_credentials");

        assertNotNull(oauth.authenticateOTM(properties).getAccessToken());
    }
}
