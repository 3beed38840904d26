/*
 * Sends blocking JSON, form and GET requests through Spring WebClient and decodes each response
 * body into a caller-given type. Each operation comes as a pair: one overload builds a new client
 * per call from a base URL through webClientBuilder, which adds the status filter
 * exchangeFilterResponseProcessor, the proxy-or-direct connector from getProxyConnector and a 50
 * MB decode limit; the other reuses a client the caller supplies and adds headers per request.
 * Retry variants resend the whole exchange at a fixed delay when the filter raises
 * ExtWebClientException. Once attempts run out, they wrap the last failure in
 * DataExtractException.
 */
package oracle.apps.bi.extractservice.util;

import java.time.Duration;
import java.util.Map;

import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.exception.ExtWebClientException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.HttpProtocol;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.transport.ProxyProvider;
import reactor.util.retry.Retry;

/*
 * Component which uses spring WebClient, Provides utility methods to do get/post http request communications.
 */
@Component
@Scope("prototype")
public class HttpRequestUtil {
	/**
	 * 52,428,800 bytes; exchangeStrategies sets it as the buffer limit for the default codecs, so
	 * a larger response body fails decoding with DataBufferLimitException.
	 */
	public static final int REST_API_MAX_IN_MEMORY_SIZE_50MB_IN_BYTES = 50 * 1024 * 1024;

	public static final String API_ERROR_MSG = "API Error ";

	/**
	 * Filled by Spring from the bean with this qualifier; on an instance created with new it stays
	 * null and getProxyConnector falls back to a default HttpClient.
	 */
	@Autowired
	@Qualifier("webClientConnectionProvider")
	protected ConnectionProvider connectionProvider;
	/*
	 * Method to do webclient post for rest type responses, returns json response in T, Accepts request body object in map
	 */
	public <T> T doWebClientPost(String baseUrl, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, Map<String, Object> objectRequest, boolean isProxyRequired) {
		// A new client and connector are built on each call, with the given headers as default
		// headers; the explicit contentType and accept set below replace any same-named entries
		// among them.
		WebClient webClient = webClientBuilder(baseUrl, headers, isProxyRequired)
				.exchangeStrategies(exchangeStrategies())
				.build();
		// exchangeToMono decodes the body into clazz for any status the filter lets through; block
		// waits on the calling thread and returns null for an empty body. Calling it on a Reactor
		// non-blocking thread throws IllegalStateException.
		return webClient.post()
				.uri(subUrl)
				.contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.body(BodyInserters.fromValue(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.block();
	}

	/**
	 * Uses the caller's client as is, so status filtering, connector and size limit are whatever
	 * that client was built with. setDefaultHeaders runs first and may write JSON Accept and
	 * Content-Type into the caller's own map.
	 */
	public <T> T doWebClientPost(WebClient webClient, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, Map<String, Object> objectRequest) {
		setDefaultHeaders(headers);
		return webClient.post()
				.uri(subUrl)
				.headers(httpHeaders -> httpHeaders.addAll(headers))
				.body(BodyInserters.fromValue(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.block();
	}

	/**
	 * Retry.fixedDelay allows retryAttempts resends after the first try: with 3 and 500 ms, up to
	 * 4 requests about 500 ms apart. Only ExtWebClientException is retried; any other error, such
	 * as the DataExtractException raised for a 4xx, ends the call at once.
	 */
	public <T> T doWebClientPostRetry(String baseUrl, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, Map<String, String> objectRequest, boolean isProxyRequired, int retryAttempts, long retryDelayMs) {
		WebClient webClient = webClientBuilder(baseUrl, headers, isProxyRequired)
				.exchangeStrategies(exchangeStrategies())
				.build();
		// retryWhen sits after exchangeToMono, so each retry resubscribes and sends the whole
		// request again, body included; onRetryExhaustedThrow wraps the last failure in
		// DataExtractException.
		return webClient.post()
				.uri(subUrl)
				.contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.body(BodyInserters.fromValue(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.retryWhen(Retry.fixedDelay(retryAttempts, Duration.ofMillis(retryDelayMs))
						.filter(throwable -> throwable instanceof ExtWebClientException)
						.onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> new DataExtractException(retrySignal.failure())))
				.block();
	}

	/**
	 * Retries only help if the supplied client raises ExtWebClientException, as clients from
	 * webClientBuilder do for statuses that are neither 2xx nor 4xx.
	 */
	public <T> T doWebClientPostRetry(WebClient webClient, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, Map<String, String> objectRequest, int retryAttempts, long retryDelayMs) {
		setDefaultHeaders(headers);
		return webClient.post()
				.uri(subUrl)
				.headers(httpHeaders -> httpHeaders.addAll(headers))
				.body(BodyInserters.fromValue(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.retryWhen(Retry.fixedDelay(retryAttempts, Duration.ofMillis(retryDelayMs))
						.filter(throwable -> throwable instanceof ExtWebClientException)
						.onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> new DataExtractException(retrySignal.failure())))
				.block();
	}

	/*
	 * Method to do webclient patch for rest type responses, returns json response in T, Accepts request body object in map
	 */
	public <T> T doWebClientPatch(String baseUrl, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, Map<String, Object> objectRequest, boolean isProxyRequired) {
		// PATCH counterpart of the base-URL post, with the same per-call client, JSON headers and
		// blocking decode.
		WebClient webClient = webClientBuilder(baseUrl, headers, isProxyRequired)
				.exchangeStrategies(exchangeStrategies())
				.build();
		return webClient.patch()
				.uri(subUrl)
				.contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.body(BodyInserters.fromValue(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.block();
	}

	/**
	 * headers must not be null: setDefaultHeaders calls containsKey on it and throws
	 * NullPointerException.
	 */
	public <T> T doWebClientPatch(WebClient webClient, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, Map<String, Object> objectRequest) {
		setDefaultHeaders(headers);
		return webClient.patch()
				.uri(subUrl)
				.headers(httpHeaders -> httpHeaders.addAll(headers))
				.body(BodyInserters.fromValue(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.block();
	}

	/**
	 * Unlike doWebClientPostRetry, this body map allows non-string values; retry count, delay and
	 * exhaustion handling are the same.
	 */
	public <T> T doWebClientPatchRetry(String baseUrl, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, Map<String, Object> objectRequest, boolean isProxyRequired, int retryAttempts, long retryDelayMs) {
		WebClient webClient = webClientBuilder(baseUrl, headers, isProxyRequired)
				.exchangeStrategies(exchangeStrategies())
				.build();
		return webClient.patch()
				.uri(subUrl)
				.contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.body(BodyInserters.fromValue(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.retryWhen(Retry.fixedDelay(retryAttempts, Duration.ofMillis(retryDelayMs))
						.filter(throwable -> throwable instanceof ExtWebClientException)
						.onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> new DataExtractException(retrySignal.failure())))
				.block();
	}

	public <T> T doWebClientPatchRetry(WebClient webClient, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, Map<String, Object> objectRequest, int retryAttempts, long retryDelayMs) {
		setDefaultHeaders(headers);
		return webClient.patch()
				.uri(subUrl)
				.headers(httpHeaders -> httpHeaders.addAll(headers))
				.body(BodyInserters.fromValue(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.retryWhen(Retry.fixedDelay(retryAttempts, Duration.ofMillis(retryDelayMs))
						.filter(throwable -> throwable instanceof ExtWebClientException)
						.onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> new DataExtractException(retrySignal.failure())))
				.block();
	}

	/*
	 * Method to do webclient post for rest type responses, returns json response in T, Accepts request payload in map
	 */
	public <T> T doWebClientPostForm(String baseUrl, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, MultiValueMap<String, String> objectRequest, boolean isProxyRequired) {
		// Sends the map as an application/x-www-form-urlencoded body; this method sets no Accept
		// header, so only the given default headers can supply one.
		WebClient webClient = webClientBuilder(baseUrl, headers, isProxyRequired)
				.exchangeStrategies(exchangeStrategies())
				.build();
		return webClient.post()
				.uri(subUrl)
				.contentType(MediaType.APPLICATION_FORM_URLENCODED)
				.body(BodyInserters.fromFormData(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.block();
	}

	/**
	 * Form variants skip setDefaultHeaders, leaving the caller's map unchanged; contentType runs
	 * after headers, so it replaces any Content-Type they carry.
	 */
	public <T> T doWebClientPostForm(WebClient webClient, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, MultiValueMap<String, String> objectRequest) {
		return webClient.post()
				.uri(subUrl)
				.headers(httpHeaders -> httpHeaders.addAll(headers))
				.contentType(MediaType.APPLICATION_FORM_URLENCODED)
				.body(BodyInserters.fromFormData(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.block();
	}

	public <T> T doWebClientPostFormRetry(String baseUrl, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, MultiValueMap<String, String> objectRequest, boolean isProxyRequired, int retryAttempts, long retryDelayMs) {
		WebClient webClient = webClientBuilder(baseUrl, headers, isProxyRequired)
				.exchangeStrategies(exchangeStrategies())
				.build();
		return webClient.post()
				.uri(subUrl)
				.contentType(MediaType.APPLICATION_FORM_URLENCODED)
				.body(BodyInserters.fromFormData(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.retryWhen(Retry.fixedDelay(retryAttempts, Duration.ofMillis(retryDelayMs))
						.filter(throwable -> throwable instanceof ExtWebClientException)
						.onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> new DataExtractException(retrySignal.failure())))
				.block();
	}

	public <T> T doWebClientPostFormRetry(WebClient webClient, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, MultiValueMap<String, String> objectRequest, int retryAttempts, long retryDelayMs) {
		return webClient.post()
				.uri(subUrl)
				.headers(httpHeaders -> httpHeaders.addAll(headers))
				.contentType(MediaType.APPLICATION_FORM_URLENCODED)
				.body(BodyInserters.fromFormData(objectRequest))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.retryWhen(Retry.fixedDelay(retryAttempts, Duration.ofMillis(retryDelayMs))
						.filter(throwable -> throwable instanceof ExtWebClientException)
						.onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> new DataExtractException(retrySignal.failure())))
				.block();
	}

	/*
	 * Method to do webclient get calls, returns json response in T
	 */
	public <T> T doWebClientGet(String baseUrl, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, boolean isProxyRequired) {
		// GET sends no body and sets no Accept or Content-Type, leaving headers to the defaults
		// passed in.
		WebClient webClient = webClientBuilder(baseUrl, headers, isProxyRequired)
				.exchangeStrategies(exchangeStrategies())
				.build();
		return webClient.get()
				.uri(subUrl)
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.block();
	}

	/**
	 * headers must not be null here, since addAll runs on it without a check, unlike
	 * webClientBuilder, which skips null or empty headers.
	 */
	public <T> T doWebClientGet(WebClient webClient, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers) {
		return webClient.get()
				.uri(subUrl)
				.headers(httpHeaders -> httpHeaders.addAll(headers))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.block();
	}

	/**
	 * An empty response body yields null rather than a retry, because only error signals reach
	 * retryWhen.
	 */
	public <T> T doWebClientGetRetry(String baseUrl, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, boolean isProxyRequired, int retryAttempts, long retryDelayMs) {
		WebClient webClient = webClientBuilder(baseUrl, headers, isProxyRequired)
				.exchangeStrategies(exchangeStrategies())
				.build();
		return webClient.get()
				.uri(subUrl)
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.retryWhen(Retry.fixedDelay(retryAttempts, Duration.ofMillis(retryDelayMs))
						.filter(throwable -> throwable instanceof ExtWebClientException)
						.onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> new DataExtractException(retrySignal.failure())))
				.block();
	}

	public <T> T doWebClientGetRetry(WebClient webClient, String subUrl, Class<T> clazz, MultiValueMap<String, String> headers, int retryAttempts, long retryDelayMs) {
		return webClient.get()
				.uri(subUrl)
				.headers(httpHeaders -> httpHeaders.addAll(headers))
				.exchangeToMono(clientResponse -> clientResponse.bodyToMono(clazz))
				.retryWhen(Retry.fixedDelay(retryAttempts, Duration.ofMillis(retryDelayMs))
						.filter(throwable -> throwable instanceof ExtWebClientException)
						.onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> new DataExtractException(retrySignal.failure())))
				.block();
	}

	/**
	 * Returns an unbuilt builder so callers can add exchangeStrategies before build(); the filter
	 * turns non-2xx responses into errors before the do* methods decode any body.
	 */
	public WebClient.Builder webClientBuilder(String baseUrl, MultiValueMap<String, String> headers, boolean isProxyRequired) {
		// Handle specific error codes.
		ExchangeFilterFunction errorResponseFilter = ExchangeFilterFunction.ofResponseProcessor(HttpRequestUtil::exchangeFilterResponseProcessor);
		WebClient.Builder webClientBuilder = WebClient.builder()
				.baseUrl(baseUrl)
				.filter(errorResponseFilter);

		// CollectionUtils.isEmpty accepts null, so null or empty headers add no defaults.
		if(!CollectionUtils.isEmpty(headers)) {
			webClientBuilder.defaultHeaders(httpHeaders -> httpHeaders.addAll(headers));
		}

		// Each call creates a new connector and HttpClient; they share connectionProvider's pool
		// when one is injected.
		ReactorClientHttpConnector proxyConnector = getProxyConnector(isProxyRequired);
		webClientBuilder.clientConnector(proxyConnector);
		return webClientBuilder;
	}

	@SuppressWarnings("deprecation")
	protected ReactorClientHttpConnector getProxyConnector(boolean isProxyRequired) {
		// Without an injected provider, HttpClient.create() uses Reactor Netty's default shared
		// connection pool.
		HttpClient httpClient = connectionProvider == null ? HttpClient.create() : HttpClient.create(connectionProvider);
		// Proxy settings are JVM system properties read on every call, so a change affects clients
		// built afterwards.
		String appProxyHost = System.getProperty("APP_PROXY_HOST",null);
		String appProxyPort = System.getProperty("APP_PROXY_PORT",null);
		// A proxy is used only when requested and both properties are non-blank; otherwise the
		// direct branch is taken even if a proxy was requested. A non-numeric port makes
		// Integer.parseInt throw NumberFormatException.
		if (isProxyRequired && StringUtils.isNotBlank(appProxyHost) && StringUtils.isNotBlank(appProxyPort)) {
			httpClient = httpClient.wiretap(true).proxy(proxy -> proxy
					.type(ProxyProvider.Proxy.HTTP)
					.host(appProxyHost)
					.port(Integer.parseInt(appProxyPort))
			);
		} else {
			// The direct path offers HTTP/2 alongside HTTP/1.1; the proxy path sets no protocol
			// and keeps the client default. Both branches turn on wiretap logging.
			httpClient = httpClient.wiretap(true).protocol(HttpProtocol.H2, HttpProtocol.HTTP11);
		}
		return new ReactorClientHttpConnector(httpClient);
	}

	public ExchangeStrategies exchangeStrategies() {
		return ExchangeStrategies.builder()
				.codecs(configurer -> configurer
						.defaultCodecs()
						.maxInMemorySize(REST_API_MAX_IN_MEMORY_SIZE_50MB_IN_BYTES))
				.build();
	}

	/**
	 * An error response with an empty body is read as an empty text, so it raises its error like
	 * any other.
	 */
	protected static Mono<ClientResponse> exchangeFilterResponseProcessor(ClientResponse clientResponse) {
		// Any status outside 200-299 becomes an error signal, so the do* methods never decode an
		// error body into clazz when this filter is present.
		if (!clientResponse.statusCode().is2xxSuccessful()) {
			String message = API_ERROR_MSG + "with statusCode: " + clientResponse.statusCode().value() + " and response: ";
			// The body is read as text before the error is raised, so the message carries the
			// server's reply; a 3xx status takes the ExtWebClientException path below and is
			// retried like a 5xx.
			if(clientResponse.statusCode().is4xxClientError()){
				// clientError 4xx ==> DataExtractException
				return clientResponse.bodyToMono(String.class).defaultIfEmpty("")
						.flatMap(body -> Mono.error(new DataExtractException(message + body)));
			}
			// others, including call retries for server error
			// 5xx server Error ==> ExtWebClientException
			return clientResponse.bodyToMono(String.class).defaultIfEmpty("")
					.flatMap(body -> Mono.error(new ExtWebClientException(message + body)));
		}
		return Mono.just(clientResponse);
	}

	/**
	 * If either Accept or Content-Type is missing, both are set to application/json: a map holding
	 * only Accept text/plain ends with Accept application/json. When both exist they stay as
	 * given; changes are made in place.
	 */
	private static void setDefaultHeaders(MultiValueMap<String, String> headers) {
		if (!headers.containsKey(HttpHeaders.ACCEPT) || !headers.containsKey(HttpHeaders.CONTENT_TYPE)) {
			headers.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON.toString());
			headers.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON.toString());
		}
	}
}
