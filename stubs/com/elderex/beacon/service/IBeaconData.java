/*
 * Stand-in for the Elderex beacon library (com.elderex.beacon), which no registry
 * serves: written from the calls that the mesh SDK makes, with only those members.
 */
package com.elderex.beacon.service;

/**
 * The type ranging results are listed in; each one is an {@link com.elderex.beacon.IBeacon}
 */
public interface IBeaconData {
}
