package com.ralnoro.webapp.themes.util;

import com.ralnoro.webapp.Logger;
import com.ralnoro.webapp.i18n.RB;
import com.ralnoro.webapp.themes.ThemeException;
import com.ralnoro.webapp.themes.ThemesFactoryInitializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.State;
import org.apache.commons.httpclient.methods.GetMethod;
import org.xml.sax.InputSource;

/*
 * The ThemesDescriptorFetcher class is used to fetch the theme descriptor
 * files listed in ThemeXMLFiles.config and add them to the themes factory.
 * 
 * This class uses a custom handshake listener to determine when the SSL 
 * socket session creation is complete.
 * 
 * @see com.ralnoro.webapp.themes.ThemesFactoryInitializer
 * @see ThemesHandshakeListener
 * 
 */
public class ThemesDescriptorFetcher implements Runnable
{
   private ThemesRegistryInfo _info;
   private int _maxTries;
   private int _sleepTime;
   private ThemesFactoryInitializer _initializer;
   
   /**
    * Every log line from this class uses the class name as its logging context.
    */
   private static String _loggingContext = ThemesDescriptorFetcher.class.getName();
   
   /**
    * Constructor. 
    * 
    * @param factoryInitializer    an instance of ThemesFactoryInitializer. 
    * @param info                  an instance of ThemesRegistryInfo gotten from the metadata.
    * @param maxTries              Max number of connections to attempt before giving up on
    *                              the theme descriptor file.
    * @param sleepTime             Time in milliseconds to sleep after a failed connection.
    * 
    * @see ThemesRegistryInfo
    * @see ThemesFactoryInitializer
    * @see ThemesHandshakeListener
    * @see com.ralnoro.webapp.themes.util.MetadataUtil
    * @see com.ralnoro.webapp.themes.util.ThemesRegistryInfo
    */
   public ThemesDescriptorFetcher( ThemesFactoryInitializer factoryInitializer, 
                                   ThemesRegistryInfo info, 
                                   int maxTries,
                                   int sleepTime )
   {
      _info              = info;
      _maxTries          = maxTries;
      _sleepTime         = sleepTime;
      _initializer       = factoryInitializer;
      
      // The guard skips building the message strings when debug logging is off.
      if ( Logger.isDebugEnabled ( _loggingContext ) )
      {
         Logger.debug ( "maxTries is: " + _maxTries, _loggingContext );
         Logger.debug ( "sleep time is: " + _sleepTime, _loggingContext );
      }
      
   }
   
   
   /**
    * This is the method that gets called when Thread.start() gets called
    * on this object.
    */
   public void run()
   {
      String uri = _info.getURI();
      
      BufferedReader bf = null;
      InputSource in = null;

      String startMsg   = RB.getStringResource( "ThemesFactory.startfile.fmt");
      String finishMsg  = RB.getStringResource( "ThemesFactory.endfile.fmt");
      
      // With no URI nothing is fetched, and the initializer still learns that this task has ended.
      if ( uri == null )
      {
         _initializer.initTaskComplete();
         return;
      }
      
      try
      {
         
         StringBuffer baseURL = new StringBuffer(uri);
         baseURL.append ( "/themes/" );
         String base = baseURL.toString();
         baseURL.append ( "ThemeXMLFiles.config" );
         
         URL url = new URL( baseURL.toString() );
         
         String baseFile = getContent( url );
         
         // getContent() returns null after a 404 or once all tries fail. The finally block still
         // runs on this return.
         if ( baseFile == null )
            return;
            
        bf = new BufferedReader( new StringReader( baseFile ) );
        
        /* Get first line of file. */
        String line = bf.readLine();

        URL u = null;
        String body = null;
        while( line != null )
        {
           // Each config line is appended to base without trimming. "a.xml" resolves to
           // ".../themes/a.xml", and a blank line resolves to the themes directory itself.
           u = new URL ( base + line );
           body = getContent( u );
           
           // A descriptor that cannot be fetched is skipped, and the rest of the list is still
           // read.
           if( body != null )
           {
              Logger.info ( MessageFormat.format ( startMsg, u.toString() ), _loggingContext );
              in = new InputSource ( new StringReader( body ) );
              _initializer.getThemesFactory().addThemeDef( in, uri );
              
              Logger.info ( MessageFormat.format ( finishMsg, u.toString() ), _loggingContext );
           }
           
           line = bf.readLine();
        }
      }
      catch ( ThemeException e )
      {
         // Any of these exceptions stops the remaining lines from being read. Definitions already
         // added to the factory stay there.
         logError( e );
      }
      catch ( MalformedURLException e )
      {
         logError( e );
      }
      catch ( UnknownHostException e )
      {
         logError( e );
      }
      catch ( IOException e )
      {
         logError( e );
      }
      finally
      {
         // This is called once on every path after the try is entered, including exceptions, so
         // the initializer always learns that this task has ended.
         _initializer.initTaskComplete();
         if ( bf != null )
         {
            try
            {
               bf.close();
            }
            catch ( IOException e )
            {
               logError( e );
            }
         }
      }
      
   }
   

   
   /**
    * The createSocket() method is used to create a new Socket object
    * that matches the protocol required by the server. 
    * 
    * @param addr The {@link java.net.InetAddress} object for this socket
    *             connection.
    * @param port Port number.
    * @param useSSL Flag that indicates whether to use SSL to create the socket.
    *                    
    * @return Socket
    * 
    * @throws IOException
    */
   private Socket createSocket( InetAddress addr, int port, boolean useSSL )
                                                  throws IOException
   {
      Socket retval = null;
      
      if ( useSSL )
      {
         // create the SSL factory.
         SocketFactory socketFactory =  SSLSocketFactory.getDefault();
         
         // Create the SSL socket.
         SSLSocket socket = 
            (SSLSocket) socketFactory.createSocket( addr, port );
         
         // The server's certificate must match the host name that the address was looked up by.
         SSLParameters params = socket.getSSLParameters();
         params.setEndpointIdentificationAlgorithm( "HTTPS" );
         socket.setSSLParameters( params );
         
         // Create the ThemesHandshakeListener and place it on the socket.
         ThemesHandshakeListener thl = new ThemesHandshakeListener();
         // The listener is attached before startHandshake() so that the completion event cannot be
         // missed.
         socket.addHandshakeCompletedListener( thl );
         
         // Initiate the handshake.
         socket.startHandshake();
      
         // Wait for the handshake to complete so that we know the server cert is assigned.
         while ( thl.isComplete() == false )
         {
            try
            {
               // This polls every 50 ms with no time limit. An interrupt is ignored and the wait
               // continues.
               Thread.sleep ( 50 );
            }
            catch ( InterruptedException ignored )
            {
            }
         }
      
         retval = socket;
      }
      else
         retval = new Socket ( addr, port );
      
      // Set some timeout values.
      retval.setSoTimeout( 30 * 1000 ); 
    
      // Both kinds of socket get a 30 000 ms read timeout before they are returned.
      return retval;
   }
   
   
   /**
    * The createSocket() method is used to create a new Socket object
    * that matches the protocol required by the server. 
    * 
    * @param url A parsed URL object built from the input URL.
    * @param useSSL Flag that indicates whether to use SSL to create the socket.
    *                     
    * @return Socket
    * 
    * @throws UnknownHostException
    * @throws IOException
    */
   private Socket createSocket( URL url, boolean useSSL )
       throws UnknownHostException, IOException
   {
      InetAddress addr = null;
      String host = url.getHost();
      // getPort() is -1 when the URL names no port; the protocol's default port is used then.
      int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
      
      // Convert the host name to an IP address / inet address object.
      addr = InetAddress.getByName ( host );
            
      return createSocket ( addr, port, useSSL );
   }
   

   /**
    * This method fetches the content of the given URL, retrying up to the
    * configured number of times.
    * 
    * @param url
    * @return String IF the connection was opened AND the page contents 
    *                could be retrieved, null if the page could not be
    *                retrieved.
    *                    
    * @throws UnknownHostException
    * @throws IOException
    */
   private String getContent( URL url )
      throws UnknownHostException, IOException
   {
      String msg = MessageFormat.format( 
                        RB.getStringResource( "ThemesFactory.startfile.fmt"),
                        url.toString() );
      Logger.info ( msg, _loggingContext );
      
      String retval = null;
      int tries = 0;
      Socket sock = null;
      // One client is reused across attempts, and each attempt starts a new session on a new
      // socket.
      HttpClient client = new HttpClient();
      InetAddress addr = null;
      // Any protocol other than "https" uses a plain socket.
      boolean useSSL = "https".equals ( url.getProtocol ( ) );
      int port = url.getPort ( ) == -1 ? url.getDefaultPort ( ) : url.getPort ( );
      
      boolean abortLoop = false;
      
      // If _maxTries is zero or less, no request is made and null is returned.
      while ( tries < _maxTries )
      {
         Logger.debug ( "tries:" + tries, _loggingContext );
         
         try
         {  
            // After the first socket opens, its resolved address is reused, so later tries skip
            // the name lookup.
            if ( addr != null )
            {
               sock = createSocket ( addr, port, useSSL );
            }
            else 
               sock = createSocket ( url, useSSL );
            
            // Set the inet address for future use.
            if ( addr == null )
               addr = sock.getInetAddress ( );
            
            // Create a new HTTP session. Note that we don't use the SSL field.
            client.startSession ( sock.getInetAddress ( ).getHostAddress ( ), sock.getPort ( ) );
            // A fresh State on each attempt keeps nothing from an earlier attempt.
            client.setState( new State() );
            // The client is handed the socket opened above instead of opening its own.
            client.setSocket ( sock );
            
            /* Create a GET method, then attempt to connect. */
            GetMethod method = new GetMethod( url.getPath() );
            method.setQueryString( url.getQuery() );
            method.setUseDisk ( false );
            
            client.executeMethod( method );
                        
            // A 200 returns the body. A 404 ends the loop at once with null and no retry. Any
            // other status counts as a failed try.
            switch ( method.getStatusCode() )
            {
               case HttpStatus.SC_OK:
                  retval = method.getDataAsString();
                  abortLoop = true;
                  break;
                  
               case HttpStatus.SC_NOT_FOUND:
                  retval = null;
                  abortLoop = true;
                  break;
                  
               default:   
                  retval = null;
                  tries++;
                  break;
                  
            }
          
            if ( abortLoop )
            {
               client.endSession ( );
               // The break still runs the finally block that closes the socket, but it skips the
               // sleep below.
               break;
            }
            
         }
         catch( SocketException se )
         {
            // Socket problem, possibly the server is restarting.
            
            /* Now set the sleep time longer to avoid excessive logs when the 
             * server restarts. */
            _sleepTime = 1000 * 8;
            // The 8000 ms sleep is stored in the field, so it applies to every later attempt and
            // every later file fetched by this instance.
            Logger.debug( "Connection refused or socket problem; retrying.", 
                          _loggingContext );
            
            tries++;
         }
         catch( IOException ioEx )
         {
            retval = null;
            logError( ioEx );
            tries++;
         }
         catch( HttpException httpEx )
         {
            retval = null;
            logError( httpEx );
            tries++;
         }
         finally
         {
            try
            {
               if ( sock != null )
                  sock.close();
            }
            catch ( IOException e )
            {
               logError ( e );
            }
            // Clearing the socket keeps a later finally block from closing a socket that is
            // already closed.
            sock = null;
         }
         
         try
         {
            // Every failed try is followed by a sleep, the last one included. With 3 tries at 1000
            // ms, a file that never loads costs at least 3 s of sleeping.
            Thread.sleep ( _sleepTime );
         }
         catch ( InterruptedException e )
         {
            logError( e );
         }

      }
      
      // A null result here means either a 404 or that all tries failed.
      if ( retval == null )
         Logger.debug( "resource not found: " + url.toString(), _loggingContext );
      
      return retval;
      
   }
   

   private void logError( Exception e )
   {
      // The localized message is logged together with the exception, so the stack trace is kept.
      Logger.error ( e.getLocalizedMessage (), _loggingContext, e );
   }
   
}
