package com.ralnoro.webapp.servlet.util;

import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.i18n.RB;
import com.ralnoro.webapp.themes.Theme;
import com.ralnoro.webapp.themes.ThemeException;
import com.ralnoro.webapp.themes.ThemesFactory;
import com.ralnoro.webapp.themes.util.ThemesHandshakeListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.State;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * A class for utility methods used in servlets.
 */
public final class ServletUtil {

  /** Key for AppServ MDE Privileged User Context. */
  public static final String PRIV_USERID = "metadata-privilegeduserid";
  public static final String RB_KEY = "ServletUtil.";
  /** Cache of loaded files - mostly used for external URLs. */
  private static final FileCache _fileCache = new FileCache();
  /** Synchronizes requests to resources. */
  private static final Map _resourceLocks = new Hashtable();

  /**
   * Creates a private constructor, so that it cannot be instantiated.
   */
  private ServletUtil() {
  }

  /**
   * Reads file into a string and returns its contents. Results are cached.
   * 
   * @param context a servlet context used for servlet resources
   * @param filePath the path to the file to read
   */
  public static String getFileAsString(ServletContext context, String filePath)
      throws IOException {
    checkForNull(context, "context");
    checkForNull(filePath, "filePath");

    String retval = _fileCache.findFile(filePath);

    InputStream is = null;
    if (retval == null) {
      is = context.getResourceAsStream(filePath);
      if (is == null) throw new FileNotFoundException(filePath);
      try {
        retval = readString(is);
        _fileCache.addFile(filePath, retval);
      } catch (IOException e) {
        throw e;
      } finally {
        try {
          if (is != null) is.close();
        } catch (IOException e) {
          System.out.print(RB.getStringResource("ThemesFactory.IOException.txt"));
        }
      }
    }
    return retval;
  }

  /**
   * Reads URL into a string. If the URL exists, returns its contents. If the
   * URL does not exist or there was an error reading the URL, returns null.
   * 
   * @param url the URL to the resource to read
   */
  public static String getFileAsString(URL url) throws IOException {
    checkForNull(url, "url");

    String retval = _fileCache.findFile(url.toString());

    if (retval == null) {
      Object lock = obtainLock(url.toString());
      synchronized (lock) {
        retval = _fileCache.findFile(url.toString());
        if (retval == null) {
          String cacheUrl = url.toString();
          // Convert the hostname in the URL to an IP address.
          String rawUrl = url.toString();
          // An https server's certificate is checked against the host name.
          String hostName = url.getHost();
          rawUrl = fixupUrl(rawUrl, url.getProtocol());
          url = new URL(rawUrl);
          retval = readFile(url, hostName, 1);
          _fileCache.addFile(cacheUrl, retval);
        }
      }
    }

    return retval;
  }

  /**
   * Retrieves a Theme by name.
   * 
   * @param uc the user context for retrieving themes
   * @param servletContext the servlet context for evaluating themes
   * @param themeName The name of the theme to retrieve.
   * @return The theme
   * @throws IllegalStateException if the theme name is not valid
   */
  public static Theme getTheme(UserContextInterface uc,
      ServletContext servletContext, String themeName) throws ThemeException {
    checkForNull(themeName, "themeName");
    ThemesFactory tf = ThemesFactory.getInstance(uc, servletContext);
    if (tf.isValidTheme(themeName))
      return tf.getTheme(themeName);
    else
      throw new IllegalStateException(MessageFormat.format(RB.getStringResource("general.invalidtheme.fmt"), themeName));
  }

  /**
   * Checks a parameter for <code>null</code>.
   * 
   * @param param the object to check.
   * @param name the name of the parameter.
   */
  private static void checkForNull(Object param, String name) {
    if (param == null) {
      throw new NullPointerException(MessageFormat.format(
          RB.getStringResource("general.nullparameter.fmt"), name));
    }
  }

  /**
   * Reads in contents from a file and returns a String.
   * 
   * @param in an InputStream derived from a file or resource
   * @return the String representation of the resource
   */
  private static String readString(InputStream in) throws IOException {
    StringBuffer buf = new StringBuffer(256);
    char[] tmp = new char[1024];
    Reader r = new InputStreamReader(in);
    int readsize = -1;
    while ((readsize = r.read(tmp)) > -1)
      buf.append(tmp, 0, readsize);
    return buf.toString();
  }


  /**
   * Creates a temporary logger for metadata XML.
   * 
   * @return a logger
   */
  public static SASTemporaryLogger DebugMetadataXMLToLogger()
      throws RemoteException {
    return CreateNewTemporaryLogger("com.ralnoro.metadata.xml", 10000);
  }

  public static SASTemporaryLogger CreateNewTemporaryLogger(
      String whichClass, int debugLevel) throws RemoteException {
    SASTemporaryLogger logger = null;
    try {
      LoggerInterface loggerInternal = ServicesFacade.getLoggingService().getLogger(whichClass);
      logger = new SASTemporaryLogger(loggerInternal,
          debugLevel);
    } catch (ServiceException e) {
      throw new RemoteException(e.getMessage(), e);
    }
    return logger;
  }

  /**
   * Returns a UserContext that can be used to access the Metadata server for
   * general Metadata access.
   */
  public static UserContextInterface getPrivUserContext(HttpServletRequest request)
      throws InitializationException, RemoteException, ServiceException {
    UserServiceInterface userService = ServicesFacade.getUserService();
    String privuser = request.getSession(true).getServletContext().getInitParameter(PRIV_USERID);

    if (privuser == null) throw new IllegalArgumentException();

    UserContextInterface retval = userService.getUser(privuser);
    return retval;
  }

  private static String fixupUrl(String url, String protocol)
      throws IOException {
    // Convert from https://themes.example:443/themes/
    // to https://203.0.113.10:443/themes/
    InetAddress addr = null;
    // Note: int pos assumes URLs start with http:// or https://
    int pos = protocol.length() + 3;
    String hostName = url.substring(pos);
    int end = new URL(url).getHost().length();
    hostName = hostName.substring(0, end);

    // Take the host name and convert it to an IP address
    addr = InetAddress.getByName(hostName);

    // Take the IP address and put it back into the URL!
    end = end + pos;
    return protocol + "://" + addr.getHostAddress() + url.substring(end);
  }

  /**
   * Reads a file from a URL on the Internet. If the URL exists, returns its
   * contents. If the URL does not exist or there was an error reading the URL,
   * returns null.
   * <p>
   * If there are errors opening the socket for this URL, this method will try
   * again, up to maxTries attempts in total, before returning null.
   * <p>
   * 
   * @param url the URL to the resource to read
   * @param hostName the host name that an https server's certificate must match
   * @param maxTries the maximum number of attempts
   */
  private static String readFile(URL url, String hostName, int maxTries) throws IOException {
    String retval = null;
    int tries = 0;// Number of attempts made so far..
    HttpClient client = new HttpClient();

    InetAddress addr = null;
    boolean useSSL = "https".equals(url.getProtocol());
    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();

    boolean abortLoop = false;

    while (tries < maxTries) {
      // Open the socket..
      Socket sock = null;
      try {
        if (addr != null)
          sock = createSocket(addr, port, useSSL);
        else
          sock = createSocket(url, hostName, useSSL);

        if (addr == null) addr = sock.getInetAddress();

        client.startSession(sock.getInetAddress().getHostAddress(),
            sock.getPort());
        client.setState(new State());
        client.setSocket(sock);

        // Create a "GET" for the path and fetch it..
        GetMethod method = new GetMethod(url.getPath());
        method.setQueryString(url.getQuery());
        method.setUseDisk(false);
        client.executeMethod(method);// Get the HTTP method result.
        switch (method.getStatusCode()) {
          case HttpStatus.SC_OK:
            retval = method.getDataAsString();
            abortLoop = true;
          break;
          case HttpStatus.SC_NOT_FOUND:
            retval = null;
            abortLoop = true;
          break;
          default:// Assume for now to always retry!!
            retval = null;
            tries++;
          break;
        }
        if (abortLoop) {
          client.endSession();
          return retval;
        }
      } catch (SocketException s) {
        tries++;
      } catch (IOException e) {
        retval = null;
        tries++;
      } catch (HttpException e) {
        retval = null;
        tries++;
      } finally {
        try {
          if (sock != null) sock.close();
        } catch (IOException e) { /* Ignored */
        }
        sock = null;
      }
    }
    return retval;
  }

  private static Socket createSocket(URL url, String hostName, boolean useSSL)
      throws UnknownHostException, IOException {
    String host = url.getHost();
    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    InetAddress addr = InetAddress.getByAddress(hostName, InetAddress.getByName(host).getAddress());
    return createSocket(addr, port, useSSL);
  }

  private static Socket createSocket(InetAddress addr, int port, boolean useSSL)
      throws IOException {
    Socket retval = null;

    if (useSSL) {
      SocketFactory socketFactory = SSLSocketFactory.getDefault();  

      SSLSocket socket = (SSLSocket)socketFactory.createSocket(addr,port); 
      // The server's certificate must match the host name that the address carries.
      SSLParameters params = socket.getSSLParameters();
      params.setEndpointIdentificationAlgorithm("HTTPS");
      socket.setSSLParameters(params);
      ThemesHandshakeListener thl = new ThemesHandshakeListener();
      socket.addHandshakeCompletedListener(thl);
      socket.startHandshake();    
  
      while(thl.isComplete()==false){
          //wait for ssl handshake till its complete
          try{Thread.sleep(50);}catch(InterruptedException ie){}
      }  
      retval = socket;
    } else {
      retval = new Socket(addr, port);
    }
    retval.setSoTimeout(30000);

    return retval;
  }

  /**
   * Obtains a synchronization lock for the given URL, possibly creating it, if
   * it does not exist.
   * 
   * @param url what to lock on
   * @return an object used for synchronization
   */
  private static synchronized Object obtainLock(String url) {
    Object lock = _resourceLocks.get(url);
    if (lock == null) {
      _resourceLocks.put(url, new byte[0]);
      lock = _resourceLocks.get(url);
    }
    return lock;
  }

}
