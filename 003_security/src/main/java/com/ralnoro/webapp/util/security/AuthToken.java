package com.ralnoro.webapp.util.security;

/**
 * Placed on the request by MidTierAuthCallbackHandler when a remote domain
 * needs credentials: the page at the prompt url reads the domain to ask for.
 */
public class AuthToken {

    private String _failedDomain;

    private String _authPromptUrl;

    public AuthToken(String failedDomain, String authPromptUrl){
        _failedDomain = failedDomain;
        _authPromptUrl = authPromptUrl;
    }

    public String getFailedDomain(){
        return _failedDomain;
    }

    public String getAuthPromptUrl(){
        return _authPromptUrl;
    }
}
