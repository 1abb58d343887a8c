package com.ralnoro.webapp.util;

import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;

import java.rmi.RemoteException;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;

/**
 * Helpful utilities for making using server services a little easier
 *
 */
public final class ServicesUtil
{
	
  private ServicesUtil() {} // no instances

  /**
   * For a given user return the user id
   */
  public static String getUserId(UserContextInterface userContext)
  throws RemoteException
  {
  	// A null context is reported as RemoteException so callers handle it with the other remote
  	// failures.
  	if (userContext == null) {
  		throw new RemoteException("user context must not be null");
  	}
    String userid = null;
    // Only the first OMI repository is used; its domain selects which identity supplies the id.
    Iterator it = userContext.getRepositories().iterator();
    OMIRepositoryInterface ri = null;
    while (it.hasNext()) {
      Object obj = it.next();
      if (obj instanceof OMIRepositoryInterface) {
        ri = (OMIRepositoryInterface)obj;
        break;
      } 
    }  	
	  // Without an OMI repository there is no domain, and the context name is returned below.
	  String reposDomain = ri == null ? null : ri.getDomain();
	  UserIdentityInterface uif = ri == null ? null : userContext.getIdentityByDomain(reposDomain);
	  if( uif != null )
	  {
      userid = (String) uif.getPrincipal();
      int i = userid.indexOf("@!*");		// drop everything from the "@!*" marker on
      // For example "abc@!*xyz" becomes "abc"; a marker at position 0 leaves the principal
      // unchanged.
      if (i > 0) {
        userid = userid.substring(0,i);
      }
	    org.apache.logging.log4j.LogManager.getLogger( userContext.getClass() ).debug("User id set to: " + userid, ServicesUtil.class.getName() );		    		
	  }
	  else
	  {
			// With no identity in that domain the context name is returned instead.
			userid = userContext.getName();
			org.apache.logging.log4j.LogManager.getLogger(userContext.getClass()).debug(
					"Could not get a user id so using name for: " + userid, 
					ServicesUtil.class.getName());
	  }
	  return userid;
  }
}
