/*
 * Stand-in for Google Maps' LocationSource (a plain stand-in, not the real library). The map
 * takes its fixes from the device, so no other source is ever given.
 */
package com.google.android.gms.maps;

public interface LocationSource {
}
