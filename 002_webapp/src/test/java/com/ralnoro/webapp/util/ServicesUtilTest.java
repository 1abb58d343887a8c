/*
 * Points the user service at a users file written for the test and checks ServicesUtil.getUserId.
 * The id is the name up to the @!* marker, and a name that starts with the marker is kept whole. A
 * null context is a RemoteException. A context that answers only its name yields that name.
 */
package com.ralnoro.webapp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserService;
import com.ralnoro.services.webapp.ServicesFacade;

import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicesUtilTest {

  @TempDir
  Path dir;

  @Test
  void userIdDropsEverythingFromTheMarker() throws Exception {
    Path users = dir.resolve("users.properties");
    // carol@!*ext has text before the marker; @!*lead has none.
    Files.writeString(users, "carol@!*ext=pw,Web\n@!*lead=pw,Web\n");
    System.setProperty(UserService.USERS_FILE, users.toString());

    assertEquals("carol", ServicesUtil.getUserId(ServicesFacade.getUserService().getUser("carol@!*ext")));
    // The marker is at index 0, and the name comes back unchanged rather than empty.
    assertEquals("@!*lead", ServicesUtil.getUserId(ServicesFacade.getUserService().getUser("@!*lead")));
    assertThrows(RemoteException.class, () -> ServicesUtil.getUserId(null));

    // with no OMI repository the context name is the user id
    UserContextInterface noRepository = (UserContextInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { UserContextInterface.class },
        (proxy, method, args) -> method.getName().equals("getName") ? "dave" : List.of());
    assertEquals("dave", ServicesUtil.getUserId(noRepository));
  }
}
