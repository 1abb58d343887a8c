/*
 * Stand-in for the platform's information search. The metadata server is not rebuilt: the search
 * reads the repository file named by the system property com.ralnoro.services.repository, one
 * deployed component a line, found through the "omi" protocol:
 * DeployedComponent|name|software component name|protocol://host:port/service
 * The last field, the component's connection, may be left empty. Lines starting with # are
 * comments.
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InformationService implements InformationServiceInterface {

  public static final String REPOSITORY_FILE = "com.ralnoro.services.repository";

  public List searchProtocols(UserContextInterface userContext, List protocols, FilterInterface filter)
      throws ServiceException {
    List retval = new ArrayList();
    if (!protocols.contains("omi")) return retval;

    List<String> lines;
    try {
      lines = Files.readAllLines(Paths.get(String.valueOf(System.getProperty(REPOSITORY_FILE))));
    } catch (IOException e) {
      throw new ServiceException("Cannot read the metadata repository", e);
    }
    for (String line : lines) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] fields = line.split("\\|", -1);
      if (!filter.matches(fields[0], fields[1])) continue;
      List connections = new ArrayList();
      if (fields[3].length() > 0) {
        URI uri = URI.create(fields[3].trim());
        connections.add(new TCPIPConnection(uri.getScheme(), uri.getHost(),
            String.valueOf(uri.getPort()), uri.getPath()));
      }
      DeployedComponent component = new DeployedComponent(new SoftwareComponent(fields[2]),
          Collections.unmodifiableList(connections));
      retval.add((MetadataInterface) () -> component);
    }
    return retval;
  }
}
