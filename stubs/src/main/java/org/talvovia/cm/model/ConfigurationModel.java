// Stand-in for the host's configuration model that migrators are handed.
package org.talvovia.cm.model;

public interface ConfigurationModel {
}
