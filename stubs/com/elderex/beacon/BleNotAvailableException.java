/*
 * Stand-in for the Elderex beacon library (com.elderex.beacon), which no registry
 * serves: written from the calls that the mesh SDK makes, with only those members.
 */
package com.elderex.beacon;

/**
 * Thrown when the device has no Bluetooth Low Energy
 */
public class BleNotAvailableException extends RuntimeException {

    public BleNotAvailableException(String message) {
        super(message);
    }
}
