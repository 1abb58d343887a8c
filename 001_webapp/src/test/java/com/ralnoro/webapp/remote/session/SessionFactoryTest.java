/*
 * Exercises the SessionFactory singleton with tests in a fixed order, since all of them share its
 * state. It covers sessions keyed by root host and ID whether these come as request attributes or
 * parameters, invalidation from the factory or the session, harvesting by age, concurrent creation
 * for a new host, and destroy.
 */
package com.ralnoro.webapp.remote.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The order is needed because destroyDropsEverySession must run last: after destroy, getSession
 * returns null.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionFactoryTest {

  private final SessionFactory factory = SessionFactory.getInstance();

  /**
   * Both ways of passing host and ID are built so the first test can show that they reach the same
   * session.
   */
  private static MockHttpServletRequest request(String host, String id, boolean asAttributes) {
    MockHttpServletRequest request = new MockHttpServletRequest();
    if (asAttributes) {
      request.setAttribute("saspfs_http_root_session_host", host);
      request.setAttribute("saspfs_http_root_session_id", id);
    } else {
      request.setParameter("saspfs_http_root_session_host", host);
      request.setParameter("saspfs_http_root_session_id", id);
    }
    return request;
  }

  @Test
  @Order(1)
  void sessionsAreKeyedByRootHostAndSessionId() {
    RemoteHttpSession session = factory.getSession(request("hostA", "1", true));
    assertSame(session, factory.getSession(request("hostA", "1", false)));
    assertNotSame(session, factory.getSession(request("hostB", "1", true)));
    assertEquals("hostA", session.getRootHost());

    // invalidateSession returns the session it removed and null when there is none, so the second
    // call proves the first one removed it.
    assertSame(session, factory.invalidateSession("hostA", "1"));
    assertNull(factory.invalidateSession("hostA", "1"));
    RemoteHttpSession again = factory.getSession(request("hostA", "1", true));
    assertNotSame(session, again);
    // invalidate on the session removes its entry just as the factory call does.
    again.invalidate();
    assertNull(factory.invalidateSession("hostA", "1"));
  }

  @Test
  @Order(2)
  void harvestRemovesOnlyStaleSessions() {
    RemoteHttpSession stale = factory.getSession(request("hostC", "old", true));
    RemoteHttpSession fresh = factory.getSession(request("hostC", "new", true));
    stale.setAttribute("a", "1");
    stale.setAttribute("b", "2");
    // Moving the access time 60000 ms back puts it past the 30000 ms limit given to
    // harvestSessions, while fresh keeps an access time near now.
    stale.setLastAccessedTime(System.currentTimeMillis() - 60000);

    factory.harvestSessions(30000);

    // Harvesting also clears the stale session's attributes, not only its entry.
    assertNull(stale.getAttribute("a"));
    assertNull(stale.getAttribute("b"));
    assertNotSame(stale, factory.getSession(request("hostC", "old", true)));
    assertSame(fresh, factory.getSession(request("hostC", "new", true)));
  }

  @Test
  @Order(3)
  void concurrentRequestsForANewHostKeepEverySession() throws Exception {
    // holding the hosts map lets all four requests reach the factory before any of them is done
    Field hostsField = SessionFactory.class.getDeclaredField("_hosts");
    hostsField.setAccessible(true);
    Object hosts = hostsField.get(factory);
    List<Thread> threads = new ArrayList<>();
    // Each thread's getSession blocks on this monitor, and the loop waits until no thread is NEW
    // or RUNNABLE before releasing them together.
    synchronized (hosts) {
      for (int i = 0; i < 4; i++) {
        MockHttpServletRequest request = request("hostE", String.valueOf(i), true);
        Thread t = new Thread(() -> factory.getSession(request));
        t.start();
        threads.add(t);
      }
      while (threads.stream().anyMatch(t -> t.getState() == Thread.State.NEW || t.getState() == Thread.State.RUNNABLE))
        Thread.sleep(10);
    }
    for (Thread t : threads)
      t.join();
    // All four sessions must survive; one lost while the new host's entry was created would make
    // invalidateSession return null.
    for (int i = 0; i < 4; i++)
      assertNotNull(factory.invalidateSession("hostE", String.valueOf(i)), "session " + i);
  }

  @Test
  @Order(4)
  void destroyDropsEverySession() {
    factory.getSession(request("hostD", "1", true));
    factory.destroy();
    // After destroy the factory hands out no sessions at all, even for a host it has just served.
    assertNull(factory.getSession(request("hostD", "1", true)));
  }
}
