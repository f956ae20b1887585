/*
 * Runs requests like RestTemplate but leaves the HTTP response open when the extracted result, or
 * the body of an extracted HttpEntity, is an InputStreamResource, so a download can still be read
 * after doExecute returns. The constructor puts the stream converter ahead of the others, and
 * doExecute decides on each call whether its finally block closes the response.
 */
package com.solmerex.common.integrations.fileservice.client;

import java.io.IOException;
import java.net.URI;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * A RestTemplate for downloads. An {@link InputStreamResource} body is read by
 * {@link InputStreamResourceHttpMessageConverter} and handed back still open: the HTTP response is
 * closed when the caller closes that stream. Every other result closes the response as usual.
 */
public class StreamRestTemplate extends RestTemplate
{
	public StreamRestTemplate(ClientHttpRequestFactory requestFactory)
	{
		super(requestFactory);
		// Index 0 puts this converter first in the list, so RestTemplate tries it before the
		// default converters when reading an InputStreamResource.
		getMessageConverters().add(0, new InputStreamResourceHttpMessageConverter());
	}

	@Override
	protected <T> T doExecute(URI url, String uriTemplate, HttpMethod method, RequestCallback requestCallback,
							  ResponseExtractor<T> responseExtractor) throws RestClientException
	{
		ClientHttpResponse response = null;
		// Starts false so that any exception, including one from handleResponse or the extractor,
		// closes the response in the finally block.
		boolean keepOpen = false;
		try
		{
			ClientHttpRequest request = createRequest(url, method);
			if (requestCallback != null)
				requestCallback.doWithRequest(request);
			response = request.execute();
			handleResponse(url, method, response);
			T result = (responseExtractor == null) ? null : responseExtractor.extractData(response);
			// A ResponseEntity<InputStreamResource> is unwrapped here so that it also keeps the
			// stream open. A null result, as when there is no extractor, leaves keepOpen false.
			Object body = (result instanceof HttpEntity<?> entity) ? entity.getBody() : result;
			keepOpen = body instanceof InputStreamResource;
			return result;
		}
		catch(IOException e)
		{
			// An IOException from creating, writing or executing the request becomes a
			// ResourceAccessException, and the finally block still closes any response already
			// received.
			throw new ResourceAccessException("I/O error on " + method + " request for \"" + url + "\": " + e.getMessage(), e);
		}
		finally
		{
			if (response != null && !keepOpen)
				response.close();
		}
	}
}
