package com.ralnoro.webapp.util.security;

import com.ralnoro.services.security.RemoteNameCallback;

import jakarta.servlet.ServletRequest;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class MidTierAuthCallbackHandler implements CallbackHandler {
    
    //  this is the currently active request  
    private ServletRequest _request;

    //  url of the authentication prompt, handed to the AuthToken placed
    //  on the request when a remote domain needs credentials
    private String _authPromptUrl;
    
    public MidTierAuthCallbackHandler(ServletRequest request, String authPromptUrl){
        _request = request;
        _authPromptUrl = authPromptUrl;
    }

    /**
     * Callbacks other than RemoteNameCallback are ignored rather than rejected, so this method
     * never throws UnsupportedCallbackException itself.
     */
    public void handle(Callback[] callbacks) 
        throws IOException, UnsupportedCallbackException {
            
        // With no usable prompt nothing is set on the request, so no token means no remote domain
        // asked for credentials.
        String failedDomain = extractDomain(callbacks);
        if (failedDomain == null)
            return;

        AuthToken token = new AuthToken(failedDomain, _authPromptUrl);
        _request.setAttribute("sasMidTierAuthToken", token);          
    }

    //  the domain is taken as the last space-separated word of the first
    //  RemoteNameCallback prompt that contains a space
    private String extractDomain(Callback[] callbacks) {
        String failedDomain = null;
    
        if (callbacks != null) {
            for (int x = 0; x < callbacks.length; x++) {
                if (callbacks[x] instanceof RemoteNameCallback) {                    
                    RemoteNameCallback rnc = (RemoteNameCallback) callbacks[x];
                    String prompt = rnc.getPrompt();                    
                    int breakpos = prompt.lastIndexOf(" ");
                    // Prompts without a space are skipped and the next callback is tried. For "Log
                    // on to DomainA" breakpos is 9, giving "DomainA"; a trailing space gives an
                    // empty, non-null domain.
                    if (breakpos > -1){                        
                        failedDomain = prompt.substring(breakpos+1);
                        break;
                    }                    
                }
            }
        }       
        return failedDomain;
    }
 


}
