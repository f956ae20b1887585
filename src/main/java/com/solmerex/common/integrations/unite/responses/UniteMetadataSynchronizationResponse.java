/*
 * Empty response type: unknown properties are ignored, so any JSON object reads into it and its
 * content is discarded.
 */
package com.solmerex.common.integrations.unite.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UniteMetadataSynchronizationResponse {

}
