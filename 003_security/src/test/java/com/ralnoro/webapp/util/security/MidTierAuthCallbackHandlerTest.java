/*
 * Runs MidTierAuthCallbackHandler over a mock request with the prompt url /prompt and reads back
 * the AuthToken it leaves under sasMidTierAuthToken. Only a RemoteNameCallback whose prompt
 * contains a space yields a token, such as DomainA from Log on to DomainA. A null or empty array,
 * a plain NameCallback or a prompt without a space leaves the request alone.
 */
package com.ralnoro.webapp.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralnoro.services.security.RemoteNameCallback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class MidTierAuthCallbackHandlerTest {

    private static final String KEY = "sasMidTierAuthToken";

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh request with no token
     * left from another.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest();

    /**
     * Returns whatever the handler left on the request, null if nothing.
     */
    private AuthToken handle(Callback... callbacks) throws Exception {
        new MidTierAuthCallbackHandler(request, "/prompt").handle(callbacks);
        return (AuthToken) request.getAttribute(KEY);
    }

    @Test
    void remoteDomainPromptPutsTokenOnRequest() throws Exception {
        AuthToken token = handle(new RemoteNameCallback("Log on to DomainA"));
        assertEquals("DomainA", token.getFailedDomain());
        assertEquals("/prompt", token.getAuthPromptUrl());
    }

    @Test
    void nothingUsableLeavesRequestAlone() throws Exception {
        // A null array and an empty array both leave no token.
        assertNull(handle((Callback[]) null));
        assertNull(handle());
        // A plain NameCallback is ignored even with a usable prompt, and a RemoteNameCallback
        // without a space yields no domain.
        assertNull(handle(new NameCallback("Log on to DomainA")));
        assertNull(handle(new RemoteNameCallback("DomainA")));
    }

    @Test
    void firstUsablePromptWinsAndOtherCallbacksAreIgnored() throws Exception {
        // The password callback and the prompt without a space are skipped; DomainB, the first
        // usable one, wins over the later DomainC.
        AuthToken token = handle(new PasswordCallback("Password", false),
            new RemoteNameCallback("NoSpace"),
            new RemoteNameCallback("Log on to DomainB"),
            new RemoteNameCallback("Log on to DomainC"));
        assertEquals("DomainB", token.getFailedDomain());
    }
}
