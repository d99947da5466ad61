/*
 * Connection phases the features screen is told about, from disconnected through connected.
 */
package io.raldelor.bimmerlink.androidAuto;

enum ConnectionState {
    disconnected,
    connecting,
    connected
}
