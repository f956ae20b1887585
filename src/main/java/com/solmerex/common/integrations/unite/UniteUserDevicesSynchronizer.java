/*
 * Pushes a collection of user devices to the remote service in one POST and returns the HTTP
 * status code. The devices are wrapped in a UniteUserDeviceWrapper body and sent with the
 * superclass's headers to the device sync endpoint.
 */
package com.solmerex.common.integrations.unite;

import static com.solmerex.common.integrations.unite.constants.APIEndPoints.SYNC_USER_DEVICES;

import com.solmerex.common.integrations.unite.requests.UniteUserDevice;
import com.solmerex.common.integrations.unite.requests.UniteUserDeviceWrapper;
import com.solmerex.common.integrations.unite.utils.UniteRequestFactoryBuilder;

import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class UniteUserDevicesSynchronizer extends AbstractAuthenticatedUniteConsumer {
  public UniteUserDevicesSynchronizer(String authorizationToken, String instanceId) {
    super(authorizationToken, instanceId);
  }

  public HttpStatusCode synchronize(final Collection<UniteUserDevice> uniteUserDevices) {
    // A fresh request factory and RestTemplate are built on each call, so nothing is held between
    // synchronizations.
    final OkHttp3ClientHttpRequestFactory requestFactory = new UniteRequestFactoryBuilder().build();
    final UniteUserDeviceWrapper uniteUserDeviceWrapper = new UniteUserDeviceWrapper();
    uniteUserDeviceWrapper.setUserDevices(uniteUserDevices);

    // The response body is discarded as Void. With RestTemplate's default error handler, a 4xx or
    // 5xx status throws instead of being returned, so the returned code is normally a success
    // status.
    return new RestTemplate(requestFactory)
        .exchange(
            getURI(SYNC_USER_DEVICES),
            HttpMethod.POST,
            new HttpEntity<>(uniteUserDeviceWrapper, getHeaders()),
            Void.class)
        .getStatusCode();
  }
}
