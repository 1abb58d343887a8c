package com.ralnoro.webapp.themes.util;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Tells when the SSL handshake of a theme connection has completed.
 */
public class ThemesHandshakeListener implements HandshakeCompletedListener
{
    private volatile boolean _complete = false;

    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
        _complete = true;
    }

    public boolean isComplete()
    {
        return _complete;
    }
}
