/*
 * Two readings of the proximity sensor: covered (CLOSE) or not (FAR).
 */
package com.cysatro.wavetounlock;

public enum SensorState {
    CLOSE,FAR;
}
