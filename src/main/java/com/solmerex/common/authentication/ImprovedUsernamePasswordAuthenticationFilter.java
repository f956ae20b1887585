package com.solmerex.common.authentication;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * A subclass of {@link UsernamePasswordAuthenticationFilter} which prevents parsing
 * secrets such as usernames and passwords out of the query string.
 */
public class ImprovedUsernamePasswordAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

    @Override
    protected String obtainUsername(HttpServletRequest request) {
        String usernameParameter = getUsernameParameter();
        if (isQueryStringSensitive(request, usernameParameter)) {
            return "";
        }
        return super.obtainUsername(request);
    }

    @Override
    protected String obtainPassword(HttpServletRequest request) {
        String passwordParameter = getPasswordParameter();
        if (isQueryStringSensitive(request, passwordParameter)) {
            return "";
        }
        return super.obtainPassword(request);
    }

    private boolean isQueryStringSensitive(HttpServletRequest request, String parameter) {
        // Check for the existence of the parameter in the request query strings
        String queryString = request.getQueryString();
        return !StringUtils.isEmpty(queryString) && queryString.contains(parameter);
    }
}
