/*
 * Stand-in for the phone's radio: on SDK 35 Robolectric's TelephonyManager
 * answers getNeighboringCellInfo() with null; this shadow answers the
 * neighbouring cells it was given (none by default). Registered in
 * robolectric.properties; everything else stays Robolectric's own shadow.
 */
package com.syvavia.stubs;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowNeighboringCellTelephonyManager extends ShadowTelephonyManager {

	public static final List<NeighboringCellInfo> neighboringCells = new ArrayList<NeighboringCellInfo>();

	@Implementation
	protected List<NeighboringCellInfo> getNeighboringCellInfo() {
		return neighboringCells;
	}
}
