/*
 * Empty abstract base over the Play Services InstanceIDListenerService for subclasses.
 */
package com.evdarix.kioskcore.lib.push;

import com.google.android.gms.iid.InstanceIDListenerService;

public abstract class KioskInstanceIDListenerService extends InstanceIDListenerService {


}
