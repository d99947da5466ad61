/*
 * Features the driver can open on the car screen, each mapped to one content pane.
 */
package io.raldelor.bimmerlink.androidAuto;

enum CarContentType {
    sensorValues,
    exhaustFlap,
    activeSoundDesign
}
