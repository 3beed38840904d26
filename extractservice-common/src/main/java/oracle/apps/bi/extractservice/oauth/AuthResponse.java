package oracle.apps.bi.extractservice.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The token an authentication gives; decoded from a token response's access_token.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResponse {

    /**
     * Every other key in the token response is ignored instead of failing deserialization.
     */
    @JsonProperty("access_token")
    private String accessToken;
}
