package org.dcm4che2.net;

/**
 * Stand-in for dcm4che2's ConfigurationException: a checked exception for a network
 * configuration that cannot be used.
 */
public class ConfigurationException extends Exception {
}
