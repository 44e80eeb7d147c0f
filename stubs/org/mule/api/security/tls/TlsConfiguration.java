/*
 * Stand-in for the Mule 3 runtime's TlsConfiguration, the host of this library; the runtime is not
 * rebuilt. Only what the library calls is here: the protocols and cipher suites that the JVM's
 * default TLS context enables.
 */
package org.mule.api.security.tls;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.mule.api.lifecycle.CreateException;

public class TlsConfiguration
{
    private String[] enabledProtocols;
    private String[] enabledCipherSuites;

    /**
     * The library passes no key store; none is read.
     */
    public TlsConfiguration(String keyStore)
    {
    }

    public void initialise(boolean anon, String namespace) throws CreateException
    {
        try
        {
            SSLParameters parameters = SSLContext.getDefault().getDefaultSSLParameters();
            enabledProtocols = parameters.getProtocols();
            enabledCipherSuites = parameters.getCipherSuites();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CreateException("Cannot read the default TLS settings: " + e.getMessage(), e);
        }
    }

    public String[] getEnabledProtocols()
    {
        return enabledProtocols;
    }

    public String[] getEnabledCipherSuites()
    {
        return enabledCipherSuites;
    }
}
